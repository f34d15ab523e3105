/*
 * Runnable that builds the track-info dialog for one item from the owner's shared fields. It drops
 * the owner's task and pending item references, then opens dialog 2.
 */
package com.pelvario.chandranandini.serialindia;

/**
 * Opens dialog 2 with only the item's title and description. All metadata fields are cleared.
 */
final class Audio259676ShowTrackInfoTask
	implements Runnable
{

	final Audio259676 audio;

	final AudioItem item;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Called last, so that dialog 2 is built from the values just set.
		audio.showDialog(2);
	}

	Audio259676ShowTrackInfoTask(Audio259676 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
}
