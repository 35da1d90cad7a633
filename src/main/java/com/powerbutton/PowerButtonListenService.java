package com.powerbutton;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in: the service that the settings start, stop and restart. What it does once running
 * belongs to the recorder, which is not in this code.
 */
public class PowerButtonListenService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
