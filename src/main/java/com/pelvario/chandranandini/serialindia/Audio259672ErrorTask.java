/*
 * Runnable that removes dialog 3 from the given Audio259672 and shows a long toast saying track
 * information could not be obtained.
 */
package com.pelvario.chandranandini.serialindia;

import android.widget.Toast;

@SuppressWarnings("deprecation")
final class Audio259672ErrorTask implements Runnable {

  final Audio259672 audio;

  Audio259672ErrorTask(final Audio259672 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }

}
