/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev614087.app1011310;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

	final Audio571646 activity;

	UnableToGetTrackInfoTask(Audio571646 activity) {this.activity = activity;}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
