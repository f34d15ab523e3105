package com.pelvario.chandranandini.serialindia;

final class Audio259666$17 implements MetadataCallback
{
	final Audio259666 audio;
    final AudioItem item;
	
	Audio259666$17(Audio259666 a, AudioItem i)
	{
		audio = a;
        item = i;	
	}

    @Override
	public final void onMetadataLoaded(TrackInfo info)
	{
        // Dialog 3 is removed and the track info reset before the fields are filled, so no earlier
        // values remain.
        audio.removeDialog(3);
        Audio259666.resetTrackInfo(audio);

        // Set the track info variables and display the dialog
        audio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blanked rather than left as they were.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio259666.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // Progress is hidden before dialog 2 is shown.
        Audio259666.hideRefreshProgress(audio);
        audio.showDialog(2);
    }
}
