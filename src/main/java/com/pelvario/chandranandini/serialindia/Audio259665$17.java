package com.pelvario.chandranandini.serialindia;

final class Audio259665$17
    implements MetadataCallback
{

    Audio259665$17(Audio259665 audio259665, AudioItem audioitem)
    {
        this$0 = audio259665;
        audioItem = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves artist, album and year
     * as empty strings, never null. Shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = audioItem.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }

    final Audio259665 this$0;
    final AudioItem audioItem;
}
