/*
 * Puts the settings fragment into the activity's content area the first time the activity starts.
 */
package com.alvario.secret.voice.recorder.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher activity: shows SettingsFragment.
 */
public final class SettingsActivity extends AppCompatActivity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, and replacing it
        // would throw that restored copy away.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
