package com.pelvario.chandranandini.serialindia;

final class TrackInfoLoadedListener implements MetadataCallback {

    final Audio259669 owner;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio259669 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo result) {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.trackInfoTitle = item.title;
      // A null result shows blank artist, album and year instead of values left from an earlier
      // track.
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
      // All fields are set before the views are refreshed and dialog 2 is shown.
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.clearPendingTrack();
      owner.showDialog(2);
    }

  }
