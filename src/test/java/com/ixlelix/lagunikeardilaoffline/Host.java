package com.ixlelix.lagunikeardilaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android host's part for the app under Robolectric: one running instance per service,
 * binds to the cache service and (any other) to the playback service connected, started services handed their intents, and
 * AsyncTasks run in place. Each Host is a new process.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    Host() {
        newProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        Intent audioIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audioIntent.getComponent(),
                service(AudioService.class).onBind(audioIntent));
    }

    /**
     * Statics outlive a Robolectric test; a new process starts without them.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio485988_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    /**
     * Hands each started service its intents, running an IntentService's work to its end, until
     * no intent is left.
     */
    void settle() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
            ShadowLooper.idleMainLooper();
        }
    }

    void start(Intent intent) {
        if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
            return; // Robolectric records the screen's bind to the cache service as a start
        }
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(cls);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(cls).destroy();
            }
        }
    }
}
