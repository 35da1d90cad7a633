/*
 * Handles a tap on one of the three single-choice items in the storage dialog. The first two items
 * only record a candidate path and index on the fragment, which the Ok button later saves. The
 * third launches the folder picker and closes the dialog, and the picked folder is stored in
 * onActivityResult.
 */
package com.alvario.secret.voice.recorder.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;

final class StorageChoiceClickListener implements DialogInterface.OnClickListener {
    final StoragePreferenceClickListener owner;
    final ArrayList<File> paths;

    StorageChoiceClickListener(StoragePreferenceClickListener storagePreferenceClickListener, ArrayList<File> dirs) {
        owner = storagePreferenceClickListener;
        paths = dirs;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // which is the position of the tapped item, matching the fixed labels phone memory, SD
        // card and custom folder.
        switch (which) {
            // Each dirs entry is the parent of an app files directory, such as
            // <root>/Android/data/<package>. Three getParentFile calls climb from there to <root>.
            case 0: //Device phone memory
                //Remember the path
                owner.fragment.storagePath = paths.get(0).getParentFile().getParentFile().getParentFile().getPath();
                // The index, like the path, is saved only on Ok.
                owner.fragment.selectedStorage = 0;
                break;
            case 1: //Device sd card
                // The second location is used as it is, without climbing to its root.
                owner.fragment.storagePath = paths.get(1).getPath();
                owner.fragment.selectedStorage = 1;
                break;
            case 2: //Add custom folder location
                //Invoke folder picker
                Intent intent = new Intent(owner.fragment.getActivity(), FilePickerActivity.class);
                intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
                intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
                intent.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                // Dismissing the dialog means Ok never runs for this choice. The result arrives in
                // onActivityResult under the shared request code, and that method sets index 2.
                owner.fragment.startActivityForResult(intent, owner.fragment.storageRequestCode);

                //Close dialog
                owner.fragment.storageDialog.dismiss();
                break;
        }
    }

}
