package com.pelvario.chandranandini.serialindia;

/**
 * Tags read from an audio file; a field is null when the file has no such tag.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
