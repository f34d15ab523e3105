/*
 * Relays item callbacks to the owning Audio259668: loaded stream info is shown for the stored
 * item, and only error types -3 and -1 keep their message in lastBadHtml.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259668ItemListener implements AudioSource.ItemCallback {

	
	@Override
	public final void onLoaded(StreamInfo result) {
		owner.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onItemError(String message, int type) {
		switch(type) {
		  case -3:
		  case -1:
			 owner.lastBadHtml = message;
			 break;
		  default:
			 break;
		}
	}

	Audio259668ItemListener(Audio259668 audio259668, AudioItem audioItem) {
		super();
		owner = audio259668;
		this.audioItem = audioItem;
	}

	final Audio259668 owner;
	final AudioItem audioItem;
}
