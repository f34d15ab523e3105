package com.pelvario.chandranandini.serialindia;

final class TrackInfoLoadedListener implements MetadataCallback
{
	final Audio259670 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio259670 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio259670.access$5100(owner);
		
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog with blank artist, album and year; title and
		// description always come from the item.
		owner.trackInfoArtist = trackInfo != null? trackInfo.artist: "";
		owner.trackInfoAlbum = trackInfo != null? trackInfo.album: "";
		owner.trackInfoYear = trackInfo != null? trackInfo.year: "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio259670.access$4900(owner);
		owner.showingTrackInfo = true;
		
		Audio259670.access$5300(owner);
		owner.showDialog(2);
	}
}
