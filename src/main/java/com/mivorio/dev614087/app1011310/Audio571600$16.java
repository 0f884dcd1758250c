package com.mivorio.dev614087.app1011310;

final class Audio571600$16
implements Callbacks.TrackCallback
{
    final Audio571600 owner;
    final AudioItem item;

    Audio571600$16(Audio571600 audio571600, AudioItem audioitem)
    {
        owner = audio571600;
        item = audioitem;
    }

    @Override
    public final void onError(String message, int code)
    {
        owner.hideTrackInfo();
        owner.cancelTrackInfoScheduler();
        owner.handler.post(new Audio571600$19(owner));
        // Only codes -3 and -1 store the message in errorMessage. Every other code is ignored and
        // leaves the previous value.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.errorMessage = message;
            break;
        }
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo resolvedaudio)
    {
        owner.showTrackInfo(item, resolvedaudio);
    }
}
