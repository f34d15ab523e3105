package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio259675 owner;
	
	TrackInfoErrorRunnable(Audio259675 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Closes dialog 3 and tells the user the track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
