/*
 * Runs on the UI thread after a failed track lookup: it removes dialog 3 and shows a long toast
 * reporting the failure.
 */
package com.mivorio.dev614087.app1011310;

import android.widget.Toast;

final class Audio571582UnableToLoadRunnable implements Runnable
{
   final Audio571582 outer;

   Audio571582UnableToLoadRunnable(Audio571582 outer)
   {
      this.outer = outer;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
