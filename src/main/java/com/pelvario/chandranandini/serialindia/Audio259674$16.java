package com.pelvario.chandranandini.serialindia;

final class Audio259674$16 implements AudioSource.ItemCallback {

	final Audio259674 this$0;

	final AudioItem item;

	Audio259674$16(Audio259674 audio, AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamInfo loadresult) {
		this$0.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onItemError(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML on lastBadHtml; every other code is ignored.
		switch(errorCode) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
