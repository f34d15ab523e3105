/*
 * Runs on the owner to show an item's track info from its own title and description only, with the
 * artist, album, year and shoutcast fields empty; it closes dialog 3 and shows dialog 2.
 */
package com.pelvario.chandranandini.serialindia;

final class ShowTrackInfoRunnable implements Runnable {

	private final Audio259675 owner;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audio259675 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		owner.trackInfoItem = null;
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
