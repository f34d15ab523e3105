package com.pelvario.chandranandini.serialindia;

final class Audio259668$17 implements MetadataCallback {

	final Audio259668 this$0;
	final AudioItem audioItem;
	
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 opens, and all fields are set before showDialog so
		// the dialog gets the new values.
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.trackInfoTitle = audioItem.title;
		// A null trackInfo blanks artist, album and year rather than leaving the previous track's
		// values.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.trackInfoScrollY = 0;
		// Set before updateTrackInfoWidget so the widget sees the shown state.
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}

	Audio259668$17(Audio259668 audio259668, AudioItem audioItem) {
		super();
		this$0 = audio259668;
		this.audioItem = audioItem;
	}
}
