/*
 * Runs each start intent as a Download on a single-thread executor, so requests are handled one
 * after another in the order they arrive. The main thread keeps them in downloads and stops the
 * service when the last one is done. A transfer writes to a ".part" file beside TO_PATH and is
 * renamed only when complete. Cancel intents set the cancelled flag, which the worker checks
 * before starting and after each buffer read. A finished request reports DOWNLOADED, CANCELLED or
 * ERROR with its FROM_URI, and a real transfer first sends DOWNLOADING.
 */
package com.pelvario.chandranandini.serialindia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time on a worker thread. Without OVERWRITE an
 * existing file at TO_PATH is kept and reported as downloaded; a cancelled or failed download
 * leaves no file behind, so a file at TO_PATH is always complete.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.pelvario.chandranandini.serialindia.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.pelvario.chandranandini.serialindia.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.pelvario.chandranandini.serialindia.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.pelvario.chandranandini.serialindia.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.pelvario.chandranandini.serialindia.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.pelvario.chandranandini.serialindia.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelvario.chandranandini.serialindia.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE";

    /**
     * A single thread means a second download waits until the first one ends.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts finished back to the main thread, where downloads is changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Queued and running downloads; touched on the main thread only. */
    private final List<Download> downloads = new ArrayList<>();

    private final class Download implements Runnable {
        final String fromUri;
        final String toPath;
        final Intent request;
        /**
         * Written on the main thread and read on the worker, so volatile.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(EXTRA_FROM_URI);
            this.toPath = request.getStringExtra(EXTRA_TO_PATH);
        }

        @Override
        public void run() {
            try {
                download();
            } finally {
                // finished is posted from a finally block, so the entry leaves the list even if
                // download throws.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finished(Download.this);
                    }
                });
            }
        }

        private void download() {
            File file = new File(toPath);
            // Example: "/x/a.mp3" downloads into "/x/a.mp3.part".
            File part = new File(toPath + ".part");
            if (cancelled) {
                broadcastCancelled();
                return;
            }
            // OVERWRITE defaults to false: an existing file is reported as DOWNLOADED without any
            // network access, and the AUTOPLAY extra is still passed on.
            if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
                broadcastDownloaded();
                return;
            }
            Intent downloading = newBroadcast(BROADCAST_DOWNLOADING);
            downloading.putExtra(EXTRA_TO_PATH, toPath);
            sendBroadcast(downloading);

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request. A reply outside 200..299, for example 404,
                // gives the error "HTTP 404", and the part file has not been created yet.
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    broadcastError("HTTP " + code);
                    return;
                }
                String mimeType = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (mimeType != null && unacceptable != null) {
                    // Example: "text/html; charset=utf-8" becomes "text/html" and is compared
                    // case-insensitively with each listed type. A missing header or a missing list
                    // skips the check.
                    String baseType = mimeType.split(";")[0].trim();
                    for (String type : unacceptable) {
                        if (type.equalsIgnoreCase(baseType)) {
                            broadcastError("unacceptable content type " + baseType);
                            return;
                        }
                    }
                }
                boolean complete = true;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancel is checked after each read, so it takes effect after at most one more
                    // read, which can block on the network; the chunk read last is thrown away.
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelled) {
                            complete = false;
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Only a complete transfer is renamed into place; a failed rename or a cancel
                // deletes the partial file.
                if (complete && part.renameTo(file)) {
                    broadcastDownloaded();
                } else if (complete) {
                    part.delete();
                    broadcastError("unable to move download to " + toPath);
                } else {
                    part.delete();
                    broadcastCancelled();
                }
            } catch (IOException e) {
                // Failures while connecting, reading, writing or opening the part file all end
                // here; the partial file is removed before the error is sent.
                part.delete();
                broadcastError(e.toString());
            } finally {
                if (connection != null) {
                    // This runs on every return path after the connection opens, including the
                    // early HTTP and content-type errors.
                    connection.disconnect();
                }
            }
        }

        private Intent newBroadcast(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Every broadcast carries FROM_URI, so receivers can match it to their request.
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            return intent;
        }

        private void broadcastDownloaded() {
            Intent intent = newBroadcast(BROADCAST_DOWNLOADED);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            // AUTOPLAY is copied from the request and defaults to false.
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            sendBroadcast(intent);
        }

        private void broadcastCancelled() {
            sendBroadcast(newBroadcast(BROADCAST_CANCELLED));
        }

        private void broadcastError(String reason) {
            Intent intent = newBroadcast(BROADCAST_ERROR);
            // Example: a 404 gives "Unable to download " followed by the URI and ": HTTP 404".
            intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to download " + fromUri + ": " + reason);
            sendBroadcast(intent);
        }
    }

    private void finished(Download download) {
        // Removal is by identity. Since both this and onStartCommand run on the main thread, an
        // empty list means no request is waiting when stopSelf is called.
        downloads.remove(download);
        if (downloads.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel marks every queued or running download with the same FROM_URI. If none is
        // known, the service stops, because the cancel intent alone started it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            for (Download download : downloads) {
                if (download.fromUri.equals(fromUri)) {
                    download.cancelled = true;
                }
            }
            if (downloads.isEmpty()) {
                stopSelf();
            }
        } else {
            Download download = new Download(intent);
            // The download is added before execute, so finished always finds it in the list.
            downloads.add(download);
            worker.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown still lets queued tasks run, but each one now sees cancelled and reports
        // CANCELLED at its first check, or stops at its next read.
        for (Download download : downloads) {
            download.cancelled = true;
        }
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only start intents are handled; binding returns null.
        return null;
    }
}
