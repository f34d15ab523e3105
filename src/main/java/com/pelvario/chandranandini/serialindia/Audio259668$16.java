package com.pelvario.chandranandini.serialindia;

/**
 * Item callback that hands the loaded result to showTrackInfo and keeps some messages for the
 * activity.
 */
final class Audio259668$16 implements AudioSource.ItemCallback {

	
	@Override
	public final void onLoaded(StreamInfo result) {
		this$0.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onItemError(String message, int type) {
		switch(type) {
		  // Only types -3 and -1 store the message in lastBadHtml; every other type is ignored.
		  case -3:
		  case -1:
			 this$0.lastBadHtml = message;
			 break;
		  default:
			 break;
		}
	}

	Audio259668$16(Audio259668 audio259668, AudioItem audioItem) {
		super();
		this$0 = audio259668;
		this.audioItem = audioItem;
	}

	final Audio259668 this$0;
	final AudioItem audioItem;
}
