package com.alvario.secret.voice.recorder;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Test shadow: Robolectric has one external volume. While sdCard is set, the device has a second
 * one there; each volume's app files dir has the usual <volume>/Android/data/<package>/files shape.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowVolumes extends ShadowContextImpl {
    public static File sdCard;

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        if (sdCard == null) {
            return super.getExternalFilesDirs(type);
        }
        return new File[] {filesDir(Environment.getExternalStorageDirectory()), filesDir(sdCard)};
    }

    public static File filesDir(File volume) {
        File dir = new File(volume, "Android/data/com.alvario.secret.voice.recorder/files");
        dir.mkdirs();
        return dir;
    }
}
