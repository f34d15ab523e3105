/*
 * Moves one item's tags onto the Audio259663 screen. It clears trackInfoTask, fills the trackInfo
 * fields from the item and the tags, resets the scroll, then swaps dialog 3 for dialog 2.
 */
package com.pelvario.chandranandini.serialindia;

final class TrackInfoCallback implements MetadataCallback {
    final Audio259663 owner;
    final AudioItem item;

    TrackInfoCallback(Audio259663 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
