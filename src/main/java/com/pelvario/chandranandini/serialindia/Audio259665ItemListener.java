/*
 * Passes one audio item's callbacks to its owning Audio259665: stream info for display, and the
 * message of some errors stored in lastBadHtml.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259665ItemListener
    implements AudioSource.ItemCallback
{

    Audio259665ItemListener(Audio259665 audio259665, AudioItem audioitem)
    {
        owner = audio259665;
        audioItem = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo)
    {
        owner.showTrackInfo(audioItem, streaminfo);
    }

    @Override
    public final void onItemError(String s, int i)
    {
        // Only codes -1 and -3 record the message; every other code is ignored.
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            break;
        }
    }

    final AudioItem audioItem;
    final Audio259665 owner;
}
