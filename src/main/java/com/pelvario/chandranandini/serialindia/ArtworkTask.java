/*
 * Loads the artist, album and year tags of a URL in TrackInfoLoader's background step using
 * MediaMetadataRetriever, then hands the result to the MetadataCallback in onPostExecute. readTags
 * and release are static helpers that AssetInfoTask reuses for asset descriptors.
 */
package com.pelvario.chandranandini.serialindia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a remote audio file: execute(url). The callback gets the tags,
 * or null when the file could not be read.
 */
public class ArtworkTask extends TrackInfoLoader<String, TrackInfo> {
    private final MetadataCallback callback;

    public ArtworkTask(MetadataCallback cb) {
        callback = cb;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends no extra request headers; a source the retriever cannot open
            // throws a RuntimeException, which becomes the null result.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released before the
            // result is returned.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}
