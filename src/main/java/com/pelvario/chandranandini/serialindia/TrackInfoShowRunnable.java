/*
 * Shows the Audio259669 track-info view for one item using only its title and description: it
 * dismisses dialog 3, clears the pending task and item references, blanks the metadata fields,
 * scrolls back to the top and opens dialog 2.
 */
package com.pelvario.chandranandini.serialindia;

final class TrackInfoShowRunnable implements Runnable {

    final Audio259669 owner;
    final AudioItem item;

    TrackInfoShowRunnable(final Audio259669 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.gettingTrackItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }

  }
