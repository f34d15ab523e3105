package com.pelvario.chandranandini.serialindia;

/**
 * Listener of AssetInfoTask and ArtworkTask, called on the main thread.
 */
public interface MetadataCallback {
    /** The tags read, or null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
