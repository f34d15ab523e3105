/*
 * Passes a loaded StreamInfo to the owner's showTrackInfo for the item. For errors, only
 * severities -3 and -1 store their message in lastBadHtml; other severities are dropped.
 */
package com.pelvario.chandranandini.serialindia;

final class TrackInfoItemCallback implements AudioSource.ItemCallback {

	private final Audio259675 owner;
	private final AudioItem item;
	
	TrackInfoItemCallback(Audio259675 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onLoaded(StreamInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public void onItemError(String message, int severity) {
		switch (severity) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
		}
	}

}
