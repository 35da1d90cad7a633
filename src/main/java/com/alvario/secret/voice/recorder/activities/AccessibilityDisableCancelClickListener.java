/*
 * Checks the volume button switch again when the user presses "no thanks" in the dialog that
 * offers to turn off the accessibility service.
 */
package com.alvario.secret.voice.recorder.activities;

import android.content.DialogInterface;

final class AccessibilityDisableCancelClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    AccessibilityDisableCancelClickListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i)
    {
        fragment.volumeButtonPreference.setChecked(true);
    }
}
