package com.mivorio.dev614087.app1011310;

final class TrackLoadCallback implements Callbacks.TrackCallback {
	final Audio571646 activity;
	final AudioItem item;

	TrackLoadCallback(Audio571646 activity, AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String badHtml, int shoutcastDownloaded) {
		// Only status codes -3 and -1 record the HTML on the activity; other codes are ignored.
		if (shoutcastDownloaded == -3 || shoutcastDownloaded == -1) {

			activity.lastBadHtml = badHtml;

		}
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		Audio571646.access$2900(activity, item, shoutcastInfo);
	}
}
