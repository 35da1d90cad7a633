/*
 * Unchecks the volume button switch when the "no thanks" button is pressed in the dialog that
 * offers to turn on the accessibility service.
 */
package com.alvario.secret.voice.recorder.activities;

import android.content.DialogInterface;

final class AccessibilityCancelClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    AccessibilityCancelClickListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i)
    {
        fragment.volumeButtonPreference.setChecked(false);
    }

}
