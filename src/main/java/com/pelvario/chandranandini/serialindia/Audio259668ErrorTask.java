/*
 * Runnable that removes dialog 3 and shows a long toast that track info is unavailable, using the
 * owner as the toast's Context.
 */
package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class Audio259668ErrorTask implements Runnable {

	final Audio259668 owner;
	
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio259668ErrorTask(Audio259668 audio259668) {
		super();
		owner = audio259668;
	}
}
