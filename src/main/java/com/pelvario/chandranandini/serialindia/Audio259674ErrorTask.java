/*
 * Runnable that removes dialog 3 and shows a long toast that track info is unavailable, using the
 * owner as Context.
 */
package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class Audio259674ErrorTask implements Runnable {

	final Audio259674 owner;

	Audio259674ErrorTask(Audio259674 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
