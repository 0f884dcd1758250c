/*
 * Callback that, once track metadata arrives, fills the activity's track-info fields from the item
 * and the metadata, then replaces dialog 3 with dialog 2.
 */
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
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are blanked so values from an earlier track are
		// not shown.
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
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearPendingTrack();
		activity.showDialog(2);
	}
}
