/*
 * Runnable that shows dialog 2 for one AudioItem using just its title and description, with
 * artist, album, year and shoutcast set empty; it follows the same steps as the metadata callback
 * but with no TrackInfo.
 */
package com.pelvario.chandranandini.serialindia;

@SuppressWarnings("deprecation")
final class Audio259672ShowTrackInfoTask implements Runnable {

  final Audio259672 audio;
  final AudioItem item;

  Audio259672ShowTrackInfoTask(final Audio259672 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Prepare the Track Info dialog.
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingTrackInfoItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

}
