/*
 * Removes dialog 3 from the owning Audio259663 screen, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class NoPendingItemRunnable implements Runnable {
    final Audio259663 owner;

    NoPendingItemRunnable(Audio259663 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
