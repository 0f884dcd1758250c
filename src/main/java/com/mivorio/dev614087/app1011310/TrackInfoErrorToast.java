/*
 * Runnable posted after a track-info error; it closes dialog 3 and shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev614087.app1011310;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio571625 outer;
    
    TrackInfoErrorToast(Audio571625 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
