package com.pelvario.chandranandini.serialindia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled asset: execute(assetFileDescriptor). The descriptor
 * is closed afterwards; the callback gets the tags, or null when the file could not be read.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback cb) {
        callback = cb;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return ArtworkTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            ArtworkTask.release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
