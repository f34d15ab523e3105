/*
 * Runnable for an Audio259669 activity that dismisses dialog 3 and shows a long toast saying the
 * track info could not be retrieved.
 */
package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio259669 owner;

    TrackInfoErrorToast(final Audio259669 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

  }
