package com.mivorio.dev614087.app1011310;

/**
 * Receives stream results for one item on behalf of Audio571582.
 */
final class Audio571582TrackCallback implements ShoutcastFetcher.TrackCallback
{
   final Audio571582 outer;
   final AudioItem item;

   Audio571582TrackCallback(Audio571582 outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onStreamUrl(String url, int position)
   {
      // Only positions -3 and -1 record the URL, and every other position is ignored.
      if (position != -3 && position != -1)
      {
         return;
      }
      outer.lastUrl = url;
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info)
   {
      outer.showShoutcastInfo(item, info);
   }
}
