package com.pelvario.chandranandini.serialindia;

/**
 * Item callback bound to one activity and audio item: a successful load passes the metadata to
 * showTrackInfo, and an error keeps its HTML only for two status codes.
 */
final class TrackItemListener implements AudioSource.ItemCallback
{
	final Audio259670 owner;
	final AudioItem item;
	
	TrackItemListener(final Audio259670 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onItemError(String html, int statusCode)
	{
		switch (statusCode)
		{
		// Only codes -3 and -1 store the HTML; any other code is ignored.
		case -3:
		case -1:
			owner.lastMetadataHtml = html;
			break;
		default:
			break;
		}
	}
}
