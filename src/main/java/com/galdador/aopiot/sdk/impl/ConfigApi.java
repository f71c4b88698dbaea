/*
 * Stores a small Settings object in a private app file using Java serialization and reads it back,
 * falling back to built-in defaults when reading fails.
 */
package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

public class ConfigApi {
    private static final String TAG = ConfigApi.class.getSimpleName();
    private static final String mConfigFilename = "config_cache";

    /**
     * Serializable so that set can write it and get can restore it; changing its fields can make
     * an older cached file fail to load, which then yields the defaults.
     */
    public static class Settings implements Serializable {
        public String mitosisHost = "api.example";
        public int mitosisBasPort = 443;
        public int mitosisMqttPort = 8883;
    }

    public static Settings get(Context context)
    {
        // The defaults stay in place when opening or deserializing fails, so a missing file yields
        // these values.
        Settings settings = new Settings();
        try {
            FileInputStream fis = context.openFileInput(mConfigFilename);
            settings = (Settings) SerializationUtils.deserialize(fis);

        } catch (IOException | SerializationException e) {
            Log.e(TAG, e.getMessage());
        }

        return settings;
    }

    public static void set(Context context, Settings settings) {
        // MODE_PRIVATE replaces any previous file, and try-with-resources closes both streams even
        // when writing fails.
        try (FileOutputStream fos = context.openFileOutput(mConfigFilename,
                    Context.MODE_PRIVATE);
             ObjectOutputStream of = new ObjectOutputStream(fos)) {
            of.writeObject(settings);
            of.flush();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
