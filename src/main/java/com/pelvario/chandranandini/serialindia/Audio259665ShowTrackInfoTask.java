/*
 * Runnable that shows dialog 2 for an item without reading any tags: title and description come
 * from the AudioItem, and every other field is blanked.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259665ShowTrackInfoTask
    implements Runnable
{

    Audio259665ShowTrackInfoTask(Audio259665 audio259665, AudioItem audioitem)
    {
        owner = audio259665;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Drops any running tag task and the pending item before the fields are filled.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio259665 owner;
    final AudioItem audioItem;
}
