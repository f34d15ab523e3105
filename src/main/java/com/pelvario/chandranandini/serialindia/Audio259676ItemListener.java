/*
 * Callback for one audio item: a loaded stream info is shown as that item's track info.
 */
package com.pelvario.chandranandini.serialindia;

final class Audio259676ItemListener implements AudioSource.ItemCallback
{
	final Audio259676 audio;
	final AudioItem item;
	
	Audio259676ItemListener( Audio259676 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded( StreamInfo result)
	{
		audio.showTrackInfo( item, result);
	}
	@Override
	public final void onItemError( String url, int responseCode)
	{
		switch( responseCode)
		{
		// Codes -1 and -3 record the failing URL in lastBadHtml; other codes are ignored.
		case -1:
		case -3:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
