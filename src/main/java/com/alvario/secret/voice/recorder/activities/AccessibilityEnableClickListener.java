/*
 * Opens the system accessibility settings screen when the enable button is pressed, so the user
 * can turn on the volume button service from there.
 */
package com.alvario.secret.voice.recorder.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class AccessibilityEnableClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    AccessibilityEnableClickListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        fragment.startActivity(intent);
    }
}
