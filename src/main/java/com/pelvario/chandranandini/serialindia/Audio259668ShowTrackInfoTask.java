/*
 * Runnable that opens dialog 2 for an item with only its title and description, leaving the tag
 * fields empty.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259668ShowTrackInfoTask implements Runnable {

	final Audio259668 owner;
	final AudioItem audioItem;
	
	
	@Override
	public final void run() {
		// The loader and pending item are cleared first, so nothing is left waiting.
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingItem = null;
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

	Audio259668ShowTrackInfoTask(Audio259668 audio259668, AudioItem audioItem) {
		super();
		owner = audio259668;
		this.audioItem = audioItem;
	}
}
