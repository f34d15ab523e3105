/*
 * Fills the host's track-info fields for one item, then removes dialog 3 and shows dialog 2.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259676MetadataCallback
	implements MetadataCallback
{

	final Audio259676 audio;

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		// Clears the task reference and pending item, so the request counts as finished before the
		// dialog opens.
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			// Without track info, artist, album and year become empty strings, while title and
			// description still come from the item.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}

	Audio259676MetadataCallback(Audio259676 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
}
