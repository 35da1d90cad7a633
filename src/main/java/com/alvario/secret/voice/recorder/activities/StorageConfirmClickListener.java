package com.alvario.secret.voice.recorder.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.alvario.secret.voice.recorder.R;

import java.io.File;

/**
 * Ok button of the storage dialog. It stores the path and index that StorageChoiceClickListener put
 * in storagePath and selectedStorage.
 */
final class StorageConfirmClickListener implements DialogInterface.OnClickListener {
    final StoragePreferenceClickListener owner;

    StorageConfirmClickListener(StoragePreferenceClickListener storagePreferenceClickListener) {
        owner = storagePreferenceClickListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Ok with no item picked keeps the saved choice.
        if (owner.fragment.storagePath == null) {
            return;
        }
        File folder = new File(owner.fragment.storagePath);
        if (folder.canWrite()) {
            String storedLocationFile = folder.getPath();
            SharedPreferences.Editor editor = owner.fragment.sharedPreferences.edit();
            editor.putString("storedLocation", storedLocationFile);
            editor.putInt("selectedStorage", owner.fragment.selectedStorage);
            editor.commit();
            owner.fragment.storagePreference.setSummary(storedLocationFile);
        }
        else {
            //Set back to preference default
            SharedPreferences.Editor editor = owner.fragment.sharedPreferences.edit();
            // When the path is not writable, the choice falls back to 0 (phone memory) and
            // storedLocation keeps its previous value.
            editor.putInt("selectedStorage", 0);
            editor.commit();
            Toast.makeText(owner.fragment.getActivity(), owner.fragment.getString(R.string.selected_storage_location_not_writable_msg), Toast.LENGTH_LONG).show();
        }
    }

}
