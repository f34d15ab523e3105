/*
 * Hands one item's stream statistics to showTrackInfo on the Audio259663 screen. For error code -1
 * or -3 (StreamInfoTask's no-status-page and bad-format codes), it records the URL in lastBadHtml.
 */
package com.pelvario.chandranandini.serialindia;

final class StreamInfoCallback implements AudioSource.ItemCallback {
    final Audio259663 owner;
    final AudioItem item;

    StreamInfoCallback(Audio259663 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onItemError(String url, int code) {
        switch (code) {
        case -1:
        case -3:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
