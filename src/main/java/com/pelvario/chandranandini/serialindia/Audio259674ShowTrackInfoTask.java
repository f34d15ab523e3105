/*
 * Runnable that shows dialog 2 for item without any tag lookup, blanking artist, album, year and
 * shoutcast.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259674ShowTrackInfoTask implements Runnable {

	final Audio259674 owner;

	final AudioItem item;

	Audio259674ShowTrackInfoTask(Audio259674 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The tag task and pending item are dropped before the fields change.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
