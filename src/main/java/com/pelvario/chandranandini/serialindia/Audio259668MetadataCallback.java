/*
 * Called with the tags read for one AudioItem; copies them with the item's title and description
 * into the owner's track info fields, then swaps dialog 3 for dialog 2.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259668MetadataCallback implements MetadataCallback {

	final Audio259668 owner;
	final AudioItem audioItem;
	
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.trackInfoTitle = audioItem.title;
		// When trackInfo is null (file unreadable), artist, album and year become empty strings
		// rather than stale values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}

	Audio259668MetadataCallback(Audio259668 audio259668, AudioItem audioItem) {
		super();
		owner = audio259668;
		this.audioItem = audioItem;
	}
}
