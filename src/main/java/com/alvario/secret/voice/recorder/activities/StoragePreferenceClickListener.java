/*
 * Runs when the storage preference is tapped. It gathers the app's external files directories for
 * the running API level and keeps the non-null ones that have at least 1 MB free, storing their
 * parent directories. With exactly one location it opens the folder picker straight away. With
 * more than one it shows a three-item dialog and wires StorageChoiceClickListener and
 * StorageConfirmClickListener to the fragment fields they share.
 */
package com.alvario.secret.voice.recorder.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;

final class StoragePreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    StoragePreferenceClickListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        //Decide if multiple storage options exist on this device - if it does, prompt available storages
        Context context = fragment.getActivity();

        File externalLocations[];

        // From API 19 there can be one entry per storage volume, and an entry may be null when a
        // volume is unavailable. The older branches always yield a single entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //Use getExternalFilesDirs
            externalLocations = context.getExternalFilesDirs(null);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            //Use getExternalFilesDir
            File f = context.getExternalFilesDir(null);
            externalLocations = new File[1];
            externalLocations[0] = f;
        }
        else {
            //Manually build the path below API 8
            File external = Environment.getExternalStorageDirectory();
            // The trailing null is skipped by the loop, which gives
            // <external>/Android/data/<package>/files.
            String[] paths = {"Android", "data", context.getPackageName(), "files", null};
            File f = external;
            String id;
            for (int i = 0; i < paths.length; i++) {
                id = paths[i];
                // If the external directory is null, the first segment starts a relative path
                // instead.
                if (f == null) {
                    f = new File(id);
                } else if (id != null) {
                    f = new File(f, id);
                }
            }
            externalLocations = new File[1];
            externalLocations[0] = f;
        }

        //Package the locations to root (remove private dir)
        ArrayList<File> dirs = new ArrayList<File>();
        // Null entries and locations with 0 MB reported are dropped. Taking the parent removes the
        // trailing files directory.
        for (File f : externalLocations) {
            if (f != null) {
                long availableSpace = SettingsFragment.getAvailableMegabytes(f.getPath());

                // getAvailableMegabytes rounds down and returns 0 on error, so a volume with under
                // 1 MB free is also left out.
                if (availableSpace > 0) {
                    dirs.add(f.getParentFile());
                }
            }
        }
        //Depending on how many locations were returned, prompt if more than 1
        if (dirs.size() == 1) {
            //Show directory browser immediately
            Intent i = new Intent(fragment.getActivity(), FilePickerActivity.class);
            // Single-folder picker in directory mode that allows new folders and starts at the
            // external storage root. onActivityResult takes over from here.
            i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
            i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
            i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
            i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
            fragment.startActivityForResult(i, fragment.storageRequestCode);
        }
        else if (dirs.size() > 1) {
            // The labels are fixed. Items 0 and 1 map to dirs entries 0 and 1, and item 2 opens
            // the picker.
            String[] items = { "Phone Memory", "SD Card", "Custom Folder Location" };
            // The saved index preselects an item. storagePath is reset so that pressing Ok without
            // tapping an item keeps the saved choice.
            fragment.selectedStorage = fragment.sharedPreferences.getInt("selectedStorage", 0);
            fragment.storagePath = null;

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setTitle("Recording Storage Location");
            builder.setPositiveButton("Ok", new StorageConfirmClickListener(this));
            // Cancel has no listener, so closing the dialog saves nothing.
            builder.setNegativeButton("Cancel", null);

            AlertDialog dialog = builder.setSingleChoiceItems(items, fragment.selectedStorage, new StorageChoiceClickListener(this, dirs)).create();
            fragment.storageDialog = dialog;

            dialog.show();

        }
        // Returning true marks the click as handled, including when no location was found and
        // nothing is shown.
        return true;
    }

}
