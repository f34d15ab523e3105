/*
 * Fills the owner's track-info fields from the item's title and description and the returned
 * TrackInfo, then closes dialog 3 and shows dialog 2 scrolled to the top.
 */
package com.pelvario.chandranandini.serialindia;

final class TrackInfoMetadataCallback implements MetadataCallback {

	private final Audio259675 owner;
	private final AudioItem item;
	
	TrackInfoMetadataCallback(Audio259675 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);

		owner.infoLoadTask = null;

		owner.trackInfoTitle = item.title;
		// When info is null the dialog is still shown, with artist, album and year set to empty
		// strings instead of keeping values from a previous track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.trackInfoItem = null;
		owner.showDialog(2);
	}

}
