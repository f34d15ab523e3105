package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class Audio259665$19
    implements Runnable
{

    Audio259665$19(Audio259665 audio259665)
    {
        this$0 = audio259665;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows unable_to_get_track_info as a long toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio259665 this$0;
}
