/*
 * Deletes each path on the AsyncTask worker thread and passes the combined result to the callback
 * on the main thread.
 */
package com.pelvario.chandranandini.serialindia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports whether all of them were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback cb) {
        this.callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean all = true;
        for (String path : paths) {
            // A failure does not stop the loop, so every path is tried. A path that doesn't exist
            // counts as a failure, because delete returns false. With no paths the result is true.
            if (!new File(path).delete()) {
                all = false;
            }
        }
        return all;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
