package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class Audio259674$19 implements Runnable {

	final Audio259674 this$0;

	Audio259674$19(Audio259674 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast is shown.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
