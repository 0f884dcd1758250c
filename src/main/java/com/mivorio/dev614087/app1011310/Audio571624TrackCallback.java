/*
 * Handles the outcome of a stream status fetch: a result is handed to showShoutcastInfo, while a
 * failure ends the request and queues an error toast.
 */
package com.mivorio.dev614087.app1011310;

final class Audio571624TrackCallback
implements Callbacks.TrackCallback
{
    final Audio571624 owner;
    final AudioItem item;

    Audio571624TrackCallback(Audio571624 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code)
    {
        owner.clearTrackInfoTask();
        owner.clearPendingTrack();
        // Run through the screen's handler instead of inline, so the dialog removal and toast
        // happen on the handler's thread.
        owner.handler.post(new Audio571624UnableToLoadRunnable(owner));
        // Only codes -3 and -1 store the URL in badUrl. Every other code is ignored and
        // leaves the previous value.
        switch (code)
        {
        default:
            return;

        case ShoutcastInfoTask.ERROR_READ:
        case ShoutcastInfoTask.ERROR_FETCH:
            owner.badUrl = url;
            break;
        }
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info)
    {
        owner.showShoutcastInfo(item, info);
    }
}
