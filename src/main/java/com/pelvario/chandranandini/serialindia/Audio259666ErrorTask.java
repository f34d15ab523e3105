/*
 * Runnable that removes dialog 3 from audio and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class Audio259666ErrorTask implements Runnable
{
	final Audio259666 audio;
	
	Audio259666ErrorTask(Audio259666 a)
	{
		audio = a;
	}

    @Override
	public final void run()
	{
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
