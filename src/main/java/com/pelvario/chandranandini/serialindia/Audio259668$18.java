package com.pelvario.chandranandini.serialindia;

final class Audio259668$18 implements Runnable {

	final Audio259668 this$0;
	final AudioItem audioItem;
	
	
	@Override
	public final void run() {
		// Same outcome as the track-info listener, but artist, album and year are always blank
		// because no track info is available.
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio259668$18(Audio259668 audio259668, AudioItem audioItem) {
		super();
		this$0 = audio259668;
		this.audioItem = audioItem;
	}
}
