/*
 * Holds the cache status of one track and passes it between components as a Parcelable. The
 * constructor from Parcel reads the fields in the same order that writeToParcel writes them.
 */
package com.pelvario.chandranandini.serialindia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cache entry. The state names go over broadcasts.
 */
public class CacheItem implements Parcelable {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * A single shared instance with public fields, so a change made through empty() is seen by
     * every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file is downloaded. */
    public boolean cached;
    /** File path, "" = none. */
    public String path = "";
    /** Saved play position in ms, 0 = from the start. */
    public int progress;

    public CacheItem() {
    }

    protected CacheItem(Parcel in) {
        // The state travels as its name; valueOf throws on a name that is not in CacheState.
        state = CacheState.valueOf(in.readString());
        cached = in.readInt() != 0;
        path = in.readString();
        progress = in.readInt();
    }

    /** The shared "unknown" entry. */
    public static CacheItem empty() {
        return EMPTY;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state.name());
        // The boolean is written as 1 or 0 and read back as != 0.
        dest.writeInt(cached ? 1 : 0);
        dest.writeString(path);
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
