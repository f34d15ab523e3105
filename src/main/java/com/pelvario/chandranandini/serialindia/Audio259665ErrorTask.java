/*
 * Runnable that the owner activity runs when track info cannot be fetched; it holds only the
 * owner, which serves as both the dialog host and the toast context.
 */
package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class Audio259665ErrorTask
    implements Runnable
{

    Audio259665ErrorTask(Audio259665 audio259665)
    {
        owner = audio259665;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows unable_to_get_track_info as a long toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio259665 owner;
}
