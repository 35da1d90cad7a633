package com.alvario.secret.voice.recorder;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Starts Flurry and holds the one Google Analytics tracker that the screens send their events to.
 */
public final class SecretVoiceRecordingApplication extends Application {
    private Tracker tracker;

    @Override
    public final void onCreate() {
        super.onCreate();
        new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));
    }

    /**
     * The app's tracker, made from R.xml.global_tracker on first use.
     */
    public final synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
