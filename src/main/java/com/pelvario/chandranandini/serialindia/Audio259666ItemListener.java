/*
 * Callback bound to one AudioItem: a successful load passes the item and its StreamInfo to
 * audio.showTrackInfo, while an item error stores the returned HTML in audio.lastHtml only for
 * status codes -3 and -1, ignoring all other codes.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259666ItemListener implements AudioSource.ItemCallback
{
	final Audio259666 audio;
    final AudioItem item;
	
	Audio259666ItemListener(Audio259666 a, AudioItem i)
	{
		audio = a;
        item = i;	
	}

    @Override
    public final void onLoaded(StreamInfo info)
    {
        // Show the track info for the selected item
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onItemError(String html, int statusCode)
    {
        switch (statusCode)
        {
            case -3:
            case -1:
                audio.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
