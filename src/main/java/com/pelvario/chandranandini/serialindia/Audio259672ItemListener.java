/*
 * Passes the outcome of a lookup for one AudioItem back to Audio259672: a loaded StreamInfo goes
 * to showTrackInfo together with the stored item, while an error only updates lastBadHtml.
 */
package com.pelvario.chandranandini.serialindia;

@SuppressWarnings("deprecation")
final class Audio259672ItemListener implements AudioSource.ItemCallback {

  final Audio259672 audio;
  final AudioItem item;

  Audio259672ItemListener(final Audio259672 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(final StreamInfo streamInfo) {
    audio.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onItemError(final String errorMessage, final int responseCode) {
    // Remember the error message only for these response codes.
    switch (responseCode) {
      case -3:
      case -1:
        audio.lastBadHtml = errorMessage;
        break;
      // Any other response code leaves lastBadHtml unchanged.
      default:
        break;
    }
  }

}
