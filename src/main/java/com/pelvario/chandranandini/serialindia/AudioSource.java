package com.pelvario.chandranandini.serialindia;

import java.util.Locale;

/**
 * Kind of a track, from the track type strings of the resource arrays: "asset" (file bundled in
 * assets/folder/), "file" (remote audio file), "stream" (live radio) and "playlist" (remote M3U or
 * PLS that is expanded into tracks).
 */
public enum AudioSource {
    ASSET,
    FILE,
    STREAM,
    PLAYLIST;

    /** True for a live stream. */
    public boolean isLive() {
        return this == STREAM;
    }

    /** Parses a track type string (case-insensitive); unknown or empty gives FILE. */
    public static AudioSource fromType(String s) {
        if (s != null) {
            switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "asset":
                    return ASSET;
                case "stream":
                    return STREAM;
                case "playlist":
                    return PLAYLIST;
                default:
                    break;
            }
        }
        return FILE;
    }

    /** Listener of a StreamInfoTask (one item). */
    public interface ItemCallback {
        /** The result; StreamInfo.empty() when nothing could be read. */
        void onLoaded(StreamInfo info);

        /**
         * Called before onLoaded(StreamInfo.empty()) when the stream's status page was unusable:
         * -1 no status page, -2 network error, -3 page not in the status format.
         */
        void onItemError(String url, int code);
    }
}
