package com.pelvario.chandranandini.serialindia;

final class ShowTrackRunnable implements Runnable
{
	final Audio259670 owner;
	final AudioItem item;
	
	ShowTrackRunnable(Audio259670 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Shows the dialog from the item alone, with blank artist, album and year; the lookup task is
	 * dropped before the fields are set.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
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
