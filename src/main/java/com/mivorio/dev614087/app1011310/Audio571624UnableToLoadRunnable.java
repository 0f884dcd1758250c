/*
 * Removes progress dialog 3 and shows a long toast saying the track's info could not be had.
 */
package com.mivorio.dev614087.app1011310;

import android.widget.Toast;

final class Audio571624UnableToLoadRunnable
implements Runnable
{
    final Audio571624 owner;

    Audio571624UnableToLoadRunnable(Audio571624 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
