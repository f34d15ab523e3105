/*
 * Runnable that opens the track-info dialog for an item without fetched metadata: it removes
 * dialog 3, clears the loader and pending request, takes title and description from the item,
 * blanks the remaining fields, resets scrolling and shows dialog 2.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259666ShowTrackInfoTask implements Runnable
{
	final Audio259666 audio;
    final AudioItem item;
	
	Audio259666ShowTrackInfoTask(Audio259666 a, AudioItem i)
	{
		audio = a;
        item = i;	
	}

    @Override
	public final void run()
	{
        audio.removeDialog(3);
        audio.trackInfoLoader = null;
        audio.gettingTrackInfo = null;

        // Set the track info variables and display the dialog
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
