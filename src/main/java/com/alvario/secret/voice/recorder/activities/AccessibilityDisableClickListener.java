/*
 * Opens the system accessibility settings screen when the disable button is pressed, so the user
 * can turn off the service from there.
 */
package com.alvario.secret.voice.recorder.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class AccessibilityDisableClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    AccessibilityDisableClickListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i)
    {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        fragment.startActivity(intent);
    }
}
