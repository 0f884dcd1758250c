package com.mivorio.dev614087.app1011310;

import android.widget.Toast;

final class Audio571624$19
implements Runnable
{
    final Audio571624 owner;

    Audio571624$19(Audio571624 audio571624)
    {
        owner = audio571624;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is removed.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
