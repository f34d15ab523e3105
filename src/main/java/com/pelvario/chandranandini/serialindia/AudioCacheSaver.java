/*
 * Saves an AudioCacheMap on the IntentService worker thread. onHandleIntent reads the file name
 * and the map from the intent extras and serializes the map through write. It then sends one
 * broadcast, SAVED, CANCELLED or ERROR, that carries the same FILENAME extra, so a receiver can
 * match the answer to its request. onDestroy sets the destroyed flag on the main thread and the
 * worker reads it, which is why the flag is volatile.
 */
package com.pelvario.chandranandini.serialindia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap AUDIO_CACHE as Parcel bytes to the private file FILENAME. A save that
 * starts after the service was stopped (stopService) writes nothing and is reported as CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.pelvario.chandranandini.serialindia.extra.AUDIO_CACHE");
        String result = "com.pelvario.chandranandini.serialindia.AudioCacheSaver.broadcast.SAVED";
        if (destroyed) {
            result = "com.pelvario.chandranandini.serialindia.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                write(map, filename);
            } catch (IOException | RuntimeException e) {
                result = "com.pelvario.chandranandini.serialindia.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    private void write(AudioCacheMap map, String filename) throws IOException {
        Parcel parcel = Parcel.obtain();
        byte[] data;
        try {
            map.writeToParcel(parcel, 0);
            // The bytes are taken out before the finally block recycles the Parcel, which returns
            // it to the pool whether or not writing succeeded.
            data = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        // The file is opened only after marshalling has succeeded, so a failed serialization
        // leaves any earlier file of that name untouched. MODE_PRIVATE replaces the old contents.
        OutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
