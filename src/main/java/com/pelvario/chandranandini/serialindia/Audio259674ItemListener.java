/*
 * Forwards one audio item's load result to its owner for display, and stores the HTML of errors
 * with codes -3 or -1 on the owner.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259674ItemListener implements AudioSource.ItemCallback {

	final Audio259674 owner;

	final AudioItem item;

	Audio259674ItemListener(Audio259674 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamInfo loadresult) {
		owner.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onItemError(String html, int errorCode) {
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
