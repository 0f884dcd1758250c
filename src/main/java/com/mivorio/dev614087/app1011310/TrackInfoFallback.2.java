package com.mivorio.dev614087.app1011310;

/**
 * Shows the track info dialog with only the title and description. The other fields are set to
 * empty strings so earlier values are not shown.
 */
final class TrackInfoFallback implements Runnable {

	final Audio571646 activity;
	final AudioItem item;

	TrackInfoFallback(Audio571646 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio571646.access$4500(activity);
		Audio571646.access$4700(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio571646.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
