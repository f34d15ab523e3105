/*
 * Receives the tags read for item and stores them, with the item's title and description, in the
 * owner's track info fields before showing dialog 2.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259674MetadataCallback implements MetadataCallback {

	final Audio259674 owner;

	final AudioItem item;

	Audio259674MetadataCallback(Audio259674 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackinfo means nothing could be read; artist, album and year are then blanked.
		if(trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position restarts at 0 for the new item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
