/*
 * Callback tied to one AudioItem that passes loaded stream info to the Audio259669 activity's
 * showTrackInfo; on an error, only codes -1 and -3 store the bad string in lastBadHtml, and all
 * other codes are ignored.
 */
package com.pelvario.chandranandini.serialindia;

final class TrackInfoItemListener implements AudioSource.ItemCallback {

    final Audio259669 owner;
    final AudioItem item;

    TrackInfoItemListener(final Audio259669 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
      owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onItemError(String bad, int whyBad) {
      switch (whyBad) {
        case -1:
        case -3:
          owner.lastBadHtml = bad;
          break;
        default:
          break;
      }
      return;
    }

  }
