/*
 * Stands in for the system while the app runs under Robolectric. The constructor clears static
 * state left by earlier runs, builds AudioService and AudioCacheService once, and registers their
 * binders so that bindService calls from the screen reach these instances. runStartedServices then
 * drains the queue of intents passed to startService and routes each one through run. run hands
 * intents for the two bound services to the existing instances and builds a fresh service for any
 * other class. The main looper is idled before and after each intent, so posted work and
 * broadcasts are delivered before the next intent is taken.
 */
package com.cyrevik.ahmed_alajmi;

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
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the phone's part for the app under Robolectric, which runs no service by itself: it creates
 * the two services that the screen binds and hands out their binders, and runs every service that
 * the app starts, each intent to its end, as the system would.
 */
final class AppHost {

    /**
     * The Robolectric application that receives the app's startService and bindService calls; its
     * shadow records the started intents and hands out the registered binders.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * One counter shared by all services, so each onStartCommand gets a new, increasing start id,
     * beginning at 1.
     */
    private int startId;

    AppHost() {
        // A new process: no receiver, cache map or playlist is left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so that AudioCacheService's map registry and AudioCacheMap's directory are
        // rebuilt for this run instead of being carried over from another one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioCacheMap.class, "directory", null);
        Audio23503_PlaylistManager.setCurrentPlaylist(null);
        // create() runs onCreate, so the binders handed out below come from set-up services; these
        // same instances also take every later start intent in run.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The player is bound with several actions, the cache service with its START action.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // Registered for this one intent, so a bindService call carrying the START action for
        // AudioCacheService receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.cyrevik.ahmed_alajmi.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Runs the services started so far, and those that they start in turn, until none is left.
     */
    void runStartedServices() {
        // Idled first so that work the activity posted, which may itself start services, runs
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            run(intent);
            // Idled after each intent so that broadcasts and posts made by that service, which may
            // start further services, are handled before the next getNextStartedService; the loop
            // ends only when the queue is empty after that.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Hands one intent to its service: the bound services take it themselves, an IntentService
     * is created for it and handles it on its own thread before this returns.
     */
    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        // Intents must be explicit: the class name of the component picks the service.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // The shared instances are reused, so state built by earlier intents and by bound
            // clients stays in place.
            audioService.onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, ++startId);
        } else {
            Class<? extends Service> type;
            try {
                // Any other started service is looked up by name; a name with no class becomes an
                // IllegalStateException.
                type = (Class<? extends Service>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // A new instance is built for each intent; create() runs onCreate, which for an
            // IntentService starts its worker thread and looper.
            Service service = Robolectric.buildService(type, intent).create().get();
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // onStartCommand only queues the intent on the worker looper; idling that looper
                // runs onHandleIntent now, so the service's result broadcasts are sent before run
                // returns.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
    }
}
