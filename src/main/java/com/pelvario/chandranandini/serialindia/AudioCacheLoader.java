/*
 * IntentService that loads the audio cache map from a private file on its worker thread and
 * reports the outcome by broadcast. LOADED carries the map, while ERROR and CANCELLED carry only
 * the file name. onDestroy sets a volatile flag that onHandleIntent checks after reading. read
 * copies the whole file into memory before a Parcel rebuilds the map.
 */
package com.pelvario.chandranandini.serialindia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap (Parcel bytes) from the private file FILENAME. A missing file gives an
 * empty map; a load that outlives the service (stopService) is reported as CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
     * the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME");
        AudioCacheMap map;
        try {
            // A read that throws an IOException or a RuntimeException, such as one from malformed
            // Parcel bytes, is reported as ERROR and no map is broadcast.
            map = getFileStreamPath(filename).exists() ? read(filename) : new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            broadcast("com.pelvario.chandranandini.serialindia.AudioCacheLoader.broadcast.ERROR", filename);
            return;
        }
        if (destroyed) {
            broadcast("com.pelvario.chandranandini.serialindia.AudioCacheLoader.broadcast.CANCELLED", filename);
            return;
        }
        Intent loaded = new Intent("com.pelvario.chandranandini.serialindia.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME", filename);
        loaded.putExtra("com.pelvario.chandranandini.serialindia.extra.AUDIO_CACHE", map);
        sendBroadcast(loaded);
    }

    private AudioCacheMap read(String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] data = bytes.toByteArray();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so it is rewound before the map reads its
            // entry count.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // The parcel is returned to the pool even when parsing throws.
            parcel.recycle();
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
