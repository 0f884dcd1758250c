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
	public final void onMetadata(TrackMetadata trackInfo)
	{
		activity.removeDialog(3);
		activity.hideTrackInfo();
		activity.trackInfoTitle = item.title;
		// Without metadata the track could not be read: the request ends and the user is told.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.cancelTrackInfoScheduler();
			activity.handler.post(new UnableToGetTrackInfoTask(activity));
			return;
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackInfoImage();
		activity.showingTrackInfo = true;
		activity.cancelTrackInfoScheduler();
		activity.showDialog(2);
	}
}
