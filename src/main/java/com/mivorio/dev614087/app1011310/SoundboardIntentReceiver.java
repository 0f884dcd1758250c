/*
 * Broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.mivorio.dev614087.app1011310;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
