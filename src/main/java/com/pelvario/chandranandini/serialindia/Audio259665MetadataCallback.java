/*
 * Receives the tags read for one AudioItem and fills the owner's track info fields from them and
 * from the item's title and description, then removes dialog 3 and shows dialog 2.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259665MetadataCallback
    implements MetadataCallback
{

    Audio259665MetadataCallback(Audio259665 audio259665, AudioItem audioitem)
    {
        owner = audio259665;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = audioItem.title;
        // A null result means the file could not be read, so artist, album and year are set to
        // empty strings instead of keeping the previous item's values.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // With the task and pending item cleared, a later request starts fresh.
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }

    final Audio259665 owner;
    final AudioItem audioItem;
}
