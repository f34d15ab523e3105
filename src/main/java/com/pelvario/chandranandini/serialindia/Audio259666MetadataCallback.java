/*
 * Receives TrackInfo for one AudioItem, removes dialog 3, clears the pending loader and request,
 * fills audio's track-info fields and opens dialog 2. Title and description always come from the
 * item, while artist, album and year come from info.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259666MetadataCallback implements MetadataCallback
{
	final Audio259666 audio;
    final AudioItem item;
	
	Audio259666MetadataCallback(Audio259666 a, AudioItem i)
	{
		audio = a;
        item = i;	
	}

    @Override
	public final void onTrackInfo(TrackInfo info)
	{
        audio.removeDialog(3);
        audio.trackInfoLoader = null;

        // Set the track info variables and display the dialog
        audio.trackInfoTitle = item.title;
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            // A null info still opens the dialog, with artist, album and year shown as empty
            // strings.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll is reset so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }
}
