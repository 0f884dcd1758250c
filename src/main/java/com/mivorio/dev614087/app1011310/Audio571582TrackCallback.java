package com.mivorio.dev614087.app1011310;

/**
 * Receives stream results for one item on behalf of Audio571582.
 */
final class Audio571582TrackCallback implements Callbacks.TrackCallback
{
   final Audio571582 outer;
   final AudioItem item;

   Audio571582TrackCallback(Audio571582 outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onError(String url, int code)
   {
      // Only codes -3 and -1 record the URL, so it is not fetched again, and report the failure;
      // every other code is ignored.
      if (code != ShoutcastInfoTask.ERROR_READ && code != ShoutcastInfoTask.ERROR_FETCH)
      {
         return;
      }
      outer.badUrl = url;
      outer.clearTrackInfoTask();
      outer.clearPendingTrack();
      outer.runOnUiThread(new Audio571582UnableToLoadRunnable(outer));
   }

   @Override
   public final void onTrackInfo(ShoutcastInfo info)
   {
      outer.showShoutcastInfo(item, info);
   }
}
