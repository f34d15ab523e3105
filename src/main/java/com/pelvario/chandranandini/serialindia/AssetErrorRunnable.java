/*
 * Runnable that shows the track-info dialog for an item that has no metadata. It closes dialog 3,
 * clears the owner's task and pending item, fills only the title and description, then shows
 * dialog 2.
 */
package com.pelvario.chandranandini.serialindia;

final class AssetErrorRunnable implements Runnable {
    final Audio259663 owner;
    final AudioItem item;

    AssetErrorRunnable(Audio259663 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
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
