package com.mivorio.dev396765.app379971;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Plays the system's part for tests: delivers the intents the app starts services with. */
final class StartedServices {

    /**
     * Each service class is keyed by name, so it is built once and then reuses its controller, as
     * the system keeps one instance.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** Delivers every intent started so far to its service, creating each service once. */
    @SuppressWarnings("unchecked")
    void run() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Intents started while these are being delivered join the same queue and are handled in
        // this loop.
        while ((intent = application.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, controller);
            }
            // Start ids rise from 1 across all services and are never reused.
            controller.withIntent(intent).startCommand(0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Delivers started intents while waiting for a broadcast of the action. */
    Intent await(Broadcasts broadcasts, String action) throws Exception {
        // It gives up after 10 seconds and polls every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            run();
            ShadowLooper.idleMainLooper();
            Intent intent = broadcasts.last(action);
            if (intent != null) return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action + " in " + broadcasts.actions());
    }
}
