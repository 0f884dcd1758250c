package com.mivorio.dev614087.app1011310;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's services as the device runs them, for the screens under Robolectric, which only records
 * what a screen binds and starts: one running instance per service class; the screens' binds
 * (playback and cache, with their START actions) reach it, and run() hands each started intent on
 * to it and lets the work it starts finish: the services' own threads and the screens' tasks.
 */
final class AppServices {
    private static final String P = "com.mivorio.dev614087.app1011310.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    AppServices() {
        for (Intent bind : new Intent[] {new Intent(P + "audio.action.START", null, app, AudioService.class),
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    get(bind.getComponent().getClassName()).onBind(bind));
        }
    }

    /** The running instance of the service class, created when first asked for. */
    <T extends Service> T get(Class<T> type) {
        return type.cast(get(type.getName()));
    }

    private Service get(String name) {
        try {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                running.put(type, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands on the started services until none is left and no work is pending: the main thread's,
     * the IntentServices' and the AsyncTasks' (their serial executor runs them in turn).
     */
    void run() {
        Intent next;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Service service = get(next.getComponent().getClassName());
                running.get(service.getClass()).withIntent(next).startCommand(0, ++startId);
                if (service instanceof IntentService) {
                    shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
                }
            }
            CountDownLatch tasksDone = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            try {
                tasksDone.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (shadowOf(app).peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Destroys the running services, as the system does when the app goes. */
    void destroy() {
        running.values().forEach(ServiceController::destroy);
        running.clear();
    }
}
