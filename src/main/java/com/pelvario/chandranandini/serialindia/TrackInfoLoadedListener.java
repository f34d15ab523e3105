/*
 * Metadata callback for one AudioItem that fills an activity's track-info fields, dismisses dialog
 * 3 and opens dialog 2. Each constructor takes one of two activity types and stores it as their
 * common AndromoActivity type; onTrackInfo checks the runtime type to choose which activity's
 * fields to fill and which pending task and item references to clear.
 */
package com.pelvario.chandranandini.serialindia;

final class TrackInfoLoadedListener implements MetadataCallback {

    final AndromoActivity owner;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio259669 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
    }
    TrackInfoLoadedListener(final Audio259670 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
      // Both branches treat a null result alike, leaving artist, album and year empty; title and
      // description always come from the item, not from the metadata.
      if (this.owner instanceof Audio259670) {
        final Audio259670 owner = (Audio259670) this.owner;
        final TrackInfo trackInfo = result;
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = trackInfo != null? trackInfo.artist: "";
        owner.trackInfoAlbum = trackInfo != null? trackInfo.album: "";
        owner.trackInfoYear = trackInfo != null? trackInfo.year: "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
        return;
      }
      final Audio259669 owner = (Audio259669) this.owner;
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoTitle = item.title;
      if (result != null) {
        owner.trackInfoArtist = result.artist;
        owner.trackInfoAlbum = result.album;
        owner.trackInfoYear = result.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.gettingTrackItem = null;
      owner.showDialog(2);
    }

  }
