/*
 * Declares lookups and updates of cache entries by URI, plus a listener that is told the URI and
 * new state of an entry.
 */
package com.pelvario.chandranandini.serialindia;

/**
 * The cache entries of remote audio files, keyed by their URI.
 */
public interface CacheSession {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState s);
    }

    String getCacheFolder();

    CacheItem getItem(String uri);

    CacheItem.CacheState getState(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String getTempPath(String uri);

    boolean isCached(String uri);

    boolean isKnown(String uri);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean d);

    void setProgress(String uri, int p);

    /**
     * This overload stores a progress value along with the state; the other one sets only the
     * state.
     */
    void setState(String uri, int progress, CacheItem.CacheState s);

    void setState(String uri, CacheItem.CacheState s);

    void setStatusListener(StatusListener l);
}
