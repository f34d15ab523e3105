package com.pelvario.chandranandini.serialindia;

final class Audio259665$18
    implements Runnable
{

    Audio259665$18(Audio259665 audio259665, AudioItem audioitem)
    {
        this$0 = audio259665;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows track info with only the item's title and description. Every other field is an
        // empty string. It uses the same dialog order as onTrackInfo.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio259665 this$0;
    final AudioItem audioItem;
}
