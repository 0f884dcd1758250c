package com.mivorio.dev614087.app1011310;

final class MetadataLoadedListener implements MetadataCallback
{
	final Audio571646 activity;
	final AudioItem item;

	MetadataLoadedListener(Audio571646 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo)
	{
		activity.removeDialog(3);
		Audio571646.access$4500(activity);
		activity.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are set to empty strings, so values from a
		// previously shown track are not kept in the dialog.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio571646.access$4300(activity);
		activity.showingTrackInfo = true;
		Audio571646.access$4700(activity);
		activity.showDialog(2);
	}
}
