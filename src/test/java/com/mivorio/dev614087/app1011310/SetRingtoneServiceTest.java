/*
 * Drives the ringtone service through Robolectric the way a screen starts it, and collects the
 * local broadcasts it sends back. setSound registers a receiver for the service's two result
 * actions and builds the start intent with the extras keyed under the service's prefix. It then
 * creates and starts the service and drains first the service's own looper and then the main
 * looper, so both the work and the delivery of its broadcasts finish before the list is returned.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The service started as the screens start it, its work done on its own thread. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; stripping it in the receiver leaves
     * results such as "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.mivorio.dev614087.app1011310.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> setSound(AudioItem item, int type) {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent filter matches only intents whose categories it lists all of, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio571582");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        ServiceController<SetRingtoneService> controller = Robolectric.buildService(SetRingtoneService.class, intent).create();
        // Flags 0 and start id 1, as for the first start of a service.
        controller.startCommand(0, 1);
        // The service's work runs on the looper held in its field mServiceLooper, so idling it
        // runs the queued command; LocalBroadcastManager delivers on the main looper, which is
        // idled next.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void unreadableTrackGivesError() {
        AudioItem missing = new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET);
        assertEquals("[ERROR]", setSound(missing, RingtoneManager.TYPE_ALARM).toString());
        // A null default shows that the failed command left the alarm sound untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
