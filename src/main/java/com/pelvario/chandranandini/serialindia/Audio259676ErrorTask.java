/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class Audio259676ErrorTask
	implements Runnable
{

	final Audio259676 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio259676ErrorTask(Audio259676 audio)
	{
		super();
		this.audio = audio;
	}
}
