package com.mivorio.dev614087.app1011310;

import android.widget.Toast;

final class Audio571600$19
implements Runnable
{
    final Audio571600 owner;

    Audio571600$19(Audio571600 audio571600)
    {
        owner = audio571600;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is removed.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
