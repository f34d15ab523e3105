package com.pelvario.chandranandini.serialindia;

/**
 * Statistics of a live stream, as its SHOUTcast status page reports them.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo("");

    /** Non-zero when the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The song playing now, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The shared "nothing could be read" instance; callers compare it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
