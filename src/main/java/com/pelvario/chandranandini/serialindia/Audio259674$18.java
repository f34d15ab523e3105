package com.pelvario.chandranandini.serialindia;

final class Audio259674$18 implements Runnable {

	final Audio259674 this$0;

	final AudioItem item;

	Audio259674$18(Audio259674 audio, AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Fills only the title and description. Here refreshTrackInfoState runs before
		// showingTrackInfo becomes true, unlike the listener that receives metadata.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
