package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class Audio259668$19 implements Runnable {

	final Audio259668 this$0;
	
	
	@Override
	public final void run() {
		// Dialog 3 is closed first so it does not stay open behind the long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio259668$19(Audio259668 audio259668) {
		super();
		this$0 = audio259668;
	}
}
