/*
 * Keeps per-URI cache entries (path, cached flag, progress and state) in a HashMap behind the
 * CacheSession interface. It parcels them as a count followed by URI and entry pairs, which the
 * Parcel constructor reads back in the same order. Lookups of unknown URIs return
 * CacheItem.empty() without storing it. Every setter except setProgress creates the entry first.
 * Both setState methods notify the listener after leaving the lock.
 */
package com.pelvario.chandranandini.serialindia;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries in a map keyed by URI. The services share one process, so the saver may parcel
 * the map on its worker thread while the cache service changes it: the methods are synchronized.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads the layout that writeToParcel produces; if a URI appears twice, only its last entry is
     * kept.
     */
    protected AudioCacheMap(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String uri = in.readString();
            items.put(uri, CacheItem.CREATOR.createFromParcel(in));
        }
    }

    /** The entry of uri, created when unknown. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        // Every caller holds the lock, because this reads and writes the map without synchronizing
        // itself.
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String getCacheFolder() {
        // A fixed folder on external storage that does not depend on the map's contents;
        // getTempPath appends getFileName to it.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.pelvario.chandranandini.serialindia/cache/audio";
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty() without being stored, so isKnown stays false for
        // it while getState and getFilePath read the empty item's values.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    /** Hash of the uri plus the extension of its last path segment. */
    @Override
    public String getFileName(String uri) {
        // For a URI ending in show/ep1.mp3, the segment is ep1.mp3 and the extension is .mp3, so
        // the name is the hex of uri.hashCode() followed by .mp3. A segment with no dot gives no
        // extension, and a negative hash becomes eight two's-complement hex digits.
        String segment = Uri.parse(uri).getLastPathSegment();
        String extension = "";
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            extension = segment.substring(segment.lastIndexOf('.'));
        }
        return Integer.toHexString(uri.hashCode()) + extension;
    }

    @Override
    public String getTempPath(String uri) {
        return getCacheFolder() + "/" + getFileName(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    @Override
    public synchronized boolean isKnown(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean d) {
        obtain(uri).cached = d;
    }

    @Override
    public synchronized void setProgress(String uri, int p) {
        // Unlike the other setters, progress for an unknown URI is dropped instead of creating an
        // entry.
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = p;
        }
    }

    @Override
    public void setState(String uri, int progress, CacheItem.CacheState s) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.state = s;
        }
        // The listener runs outside the lock, so it can call back into this map without the
        // monitor already held.
        if (listener != null) {
            listener.onStatusChanged(uri, s);
        }
    }

    @Override
    public void setState(String uri, CacheItem.CacheState s) {
        synchronized (this) {
            obtain(uri).state = s;
        }
        if (listener != null) {
            listener.onStatusChanged(uri, s);
        }
    }

    @Override
    public void setStatusListener(StatusListener l) {
        listener = l;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count is written first, so the Parcel constructor knows how many URI and entry pairs
        // follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
