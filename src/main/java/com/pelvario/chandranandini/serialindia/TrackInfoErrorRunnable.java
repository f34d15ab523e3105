/*
 * Runnable that dismisses dialog 3 on the owning activity and shows a long toast saying track
 * information could not be fetched.
 */
package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final AndromoActivity owner;
	
	TrackInfoErrorRunnable(AndromoActivity owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
