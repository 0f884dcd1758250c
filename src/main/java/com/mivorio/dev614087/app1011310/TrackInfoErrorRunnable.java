/*
 * Posted to the owner's handler when a track info fetch fails: closes dialog 3 and shows a long
 * toast saying the info could not be got.
 */
package com.mivorio.dev614087.app1011310;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio571644 owner;

    TrackInfoErrorRunnable(Audio571644 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
