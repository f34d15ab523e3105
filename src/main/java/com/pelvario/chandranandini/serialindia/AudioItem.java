package com.pelvario.chandranandini.serialindia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioSource.FILE);

    public String title;
    public String description;
    /** Asset file name, remote file URL or stream URL. */
    public String uri;
    public String artist = "";
    public String album = "";
    public String year = "";
    public AudioSource source;

    AudioItem(String uri, String title, String description, AudioSource source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = AudioSource.valueOf(in.readString());
    }

    public boolean isAsset() {
        return source == AudioSource.ASSET;
    }

    /** A remote file that is not live, so it can be downloaded. */
    public boolean isCacheable() {
        return source == AudioSource.FILE;
    }

    /** The uri may be appended to shared text. */
    public boolean isUrlVisible() {
        return source == AudioSource.FILE || source == AudioSource.STREAM;
    }

    /** Same track: equal non-empty uri (so never the same as empty()). */
    public boolean isSameAs(AudioItem other) {
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri);
    }

    /** Null-safe isSameAs; false when both are null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** The shared "no item" instance. */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
