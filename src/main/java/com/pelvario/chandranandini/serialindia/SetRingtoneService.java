/*
 * Handles each request on the IntentService worker thread. setSound picks the public folder from
 * the sound type and fills the file, through copy for an asset or download for a URL. It then
 * registers the file with MediaStore and makes the new entry the type's default. onHandleIntent
 * turns the result into a RINGTONE_SET or ERROR broadcast and a toast shown on the main thread.
 */
package com.pelvario.chandranandini.serialindia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Saves an asset or a remote file to the public Ringtones, Notifications or Alarms folder, adds it
 * to the media store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys read from the request: the parcelable AudioItem, the assets folder used for asset
     * items, and the RingtoneManager type, which defaults to TYPE_RINGTONE. RINGTONE_SET and ERROR
     * are the result broadcast actions.
     */
    static final String AUDIO_ITEM = "com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR";

    /**
     * Posts the toast to the main thread rather than the IntentService worker, whose looper is
     * quit when the service is destroyed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set;
        try {
            set = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent broadcast = new Intent(set ? RINGTONE_SET : ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
        showToast(set ? R.string.sound_set : R.string.unable_to_set_sound, type);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        dir.mkdirs();
        File file = new File(dir, getFileName(item));
        try {
            if (item.isAsset()) {
                copy(getAssets().open(folder + "/" + item.uri), file);
            } else {
                download(item.uri, file);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }

        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // At most one of the three flags is true. A type other than ringtone, notification or
        // alarm still goes to the Ringtones folder but sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // A file set before is replaced, not listed twice.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // When the insert gives no URI, the default is left unchanged and the written file stays
        // in the folder.
        if (soundUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /** The title as file name, with the extension of the source. */
    private static String getFileName(AudioItem item) {
        // Example: uri .../b.mp3 with title "Song: One" gives extension .mp3 and file Song_
        // One.mp3, and a title already ending in .mp3 gets no second one. An empty title falls
        // back to the path segment; with neither, the null name ends as the ERROR result.
        String source = Uri.parse(item.uri).getLastPathSegment();
        String extension = "";
        if (source != null && source.lastIndexOf('.') >= 0) {
            extension = source.substring(source.lastIndexOf('.'));
        }
        String name = item.title != null && item.title.length() > 0 ? item.title : source;
        return name.replaceAll("[\\\\/:*?\"<>|]", "_") + (name.endsWith(extension) ? "" : extension);
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int getTypeNameId(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    private void download(String uri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            int code = connection.getResponseCode();
            // Only a 2xx answer is copied. Any other code becomes an IOException carrying the
            // code, and nothing is written.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            copy(connection.getInputStream(), file);
        } finally {
            connection.disconnect();
        }
    }

    /** Copies in to file and closes in. */
    private static void copy(InputStream in, File file) throws IOException {
        // The output stream is closed before the input, and each is closed even when reading or
        // writing throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void showToast(final int messageId, int type) {
        // The type's display name fills the format argument of the chosen message.
        final String message = getString(messageId, getString(getTypeNameId(type)));
        // The application context is captured so the posted toast does not hold the service, which
        // may be gone by the time the toast runs.
        final Context context = getApplicationContext();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
