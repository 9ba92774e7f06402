package com.dorrizo.petterapps.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Runs the services that the program starts, the way their worker threads would, on this thread. */
final class StartedServices {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioCacheService cacheService;

    /** Start intents for AudioCacheService go to cacheService, and bindService hands out its binder. */
    StartedServices(AudioCacheService cacheService) {
        this.cacheService = cacheService;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    }

    /** Runs one started service. */
    void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else if (name.equals(PlaylistManager.class.getName())) {
            Robolectric.buildIntentService(PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheUpdater.class.getName())) {
            Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        }
    }

    /** Runs the started services, and the ones their answers start, until none is left. */
    void runAll() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Idles the main looper until condition holds, for work on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
