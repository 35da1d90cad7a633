package com.volumebutton;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Stand-in: the accessibility service whose state the settings look up in Settings.Secure. What it
 * does once running belongs to the recorder, which is not in this code.
 */
public class VolumeButtonService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
