/*
 * Receives track metadata for one AudioItem, fills the Audio259672 track-info fields from it and
 * the item, then shows dialog 2 after removing dialog 3 and clearing trackInfoTask and
 * pendingTrackInfoItem.
 */
package com.pelvario.chandranandini.serialindia;

@SuppressWarnings("deprecation")
final class Audio259672MetadataCallback implements MetadataCallback {

  final Audio259672 audio;
  final AudioItem item;

  Audio259672MetadataCallback(final Audio259672 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Prepare the Track Info dialog.
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    // A null TrackInfo sets artist, album and year to empty strings, so values from an earlier
    // track are not kept.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Resets the stored scroll position for the new content.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingTrackInfoItem = null;
    audio.showDialog(2);
  }

}
