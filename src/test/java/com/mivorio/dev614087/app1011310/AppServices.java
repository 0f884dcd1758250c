/*
 * Keeps one ServiceController per service class in running, creating the service on first request,
 * and wires Robolectric so that a bind of the playback or cache service reaches that instance's
 * binder. handOn drains the starts Robolectric recorded, logs them in started and delivers them
 * through startCommand. run and run(done) repeat that draining around idling the main looper.
 * destroy ends the instances so that the next get creates new ones.
 */
package com.mivorio.dev614087.app1011310;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's services as the device runs them, for the screens under Robolectric, which only records
 * what a screen binds and starts: one running instance per service class; the screens' binds
 * (playback and cache, with their START actions) reach it, and run() hands each started intent on
 * to it and lets the work it starts finish: the services' own threads and the screens' tasks.
 * run(done) waits instead until a condition holds, for work a test holds back.
 */
final class AppServices {
    private static final String P = "com.mivorio.dev614087.app1011310.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /** Every intent handed on (Robolectric counts binds as starts), in order; a test may clear it. */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    AppServices() {
        for (Intent bind : new Intent[] {new Intent(P + "audio.action.START", null, app, AudioService.class),
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class)}) {
            // Creates the service now and registers its onBind result, so a screen's bindService
            // for an intent equal to bind connects to this same instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), get(type(bind)).onBind(bind));
        }
    }

    private static Class<? extends Service> type(Intent intent) {
        try {
            // The class comes from the intent's component, so every intent handled here must name
            // its service class explicitly.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of the service class, created when first asked for. */
    <T extends Service> T get(Class<T> type) {
        // LinkedHashMap keeps creation order, which destroy then follows.
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /** The actions started at the service class, in order, each by its last part (LOAD for ...action.LOAD). */
    List<String> actions(Class<?> type) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                // Example: an action ending in .action.LOAD adds LOAD, and an intent whose
                // component names another class is skipped.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    /** Hands each started intent on to its service, waiting for an IntentService's work if asked to. */
    private void handOn(boolean wait) {
        // getNextStartedService removes the intent from Robolectric's queue, so each start is
        // delivered only once.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(next);
            Class<? extends Service> type = type(next);
            Service service = get(type);
            // Each delivery gets a new start id, counted from 1 across the whole helper.
            running.get(type).withIntent(next).startCommand(0, ++startId);
            if (wait && service instanceof IntentService) {
                // The IntentService's worker looper is read by reflection and idled, which runs
                // onHandleIntent for the queued intent before the loop goes on.
                shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
            }
        }
    }

    /**
     * Hands on the started services until none is left and no work is pending: the main thread's,
     * the IntentServices' and the AsyncTasks' (their serial executor runs them in turn).
     */
    void run() {
        // Repeats while new starts are queued or the main looper still has messages, since
        // finished tasks post their results there and those results can start more services.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            handOn(true);
            // A marker task queued on the serial executor runs only after every task queued before
            // it, so its countdown means those tasks are done.
            CountDownLatch tasksDone = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            try {
                // Waits up to 10 s for the marker.
                tasksDone.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (shadowOf(app).peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Hands on the started services and runs the main thread until done holds, failing after 10 s;
     * the services' threads and the tasks run meanwhile, unwaited for, as a download the server holds.
     */
    void run(BooleanSupplier done) {
        // The deadline is 10 s of wall-clock time from the call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            handOn(false);
            // done is checked after every drain, so a condition already met on the first pass
            // returns at once.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep leaves time to the service threads and tasks that this variant
                // does not wait for.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the player play the assets of the folder, each lasting durationMillis and prepared in
     * 100 ms. The player names an asset by its descriptor; the asset's offset in the APK tells them
     * apart.
     */
    static void playable(int durationMillis, String folder, String... files) throws IOException {
        // Every descriptor the player receives is named asset@ plus its offset, the same key the
        // media infos are registered under below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : files) {
            try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(durationMillis, 100));
            }
        }
    }

    /** Destroys the running services, as the system does when the app goes. */
    void destroy() {
        running.values().forEach(ServiceController::destroy);
        // Clearing lets a later get create fresh instances.
        running.clear();
    }
}
