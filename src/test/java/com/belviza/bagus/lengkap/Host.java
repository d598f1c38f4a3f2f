/*
 * Stands in for the device's handling of services under Robolectric. It keeps one created instance
 * per service class and registers each service's binder for the intents the app binds with. settle
 * then delivers started-service intents to those instances, running the main and IntentService
 * worker loopers until nothing more is started. Constructing one resets static state, so each Host
 * acts as a new process and must exist before the activity launches.
 */
package com.belviza.bagus.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part that Robolectric leaves out: one instance of each service, its binder handed
 * to bindService, and each started service's intents delivered to it, until the app settles.
 */
final class Host {
    static final String PREFIX = "com.belviza.bagus.lengkap.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class, so every intent for a service reaches the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * FilterComparison compares action, data, type, component and categories but not extras, so a
     * started intent matching one of these is skipped.
     */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    /**
     * Shared across all services; each delivered intent gets the next number.
     */
    private int startId;

    /** A new process, whose services answer the intents the app binds them with. */
    Host() {
        // Statics outlive a test in Robolectric's sandbox; on a device a new process starts afresh.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio503135_PlaylistManager.setLastPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // START intents are only bound and are dropped when started; the PLAY intent is bound and
        // also delivered when started.
        bind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class), true);
        bind(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class), false);
        bind(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class), true);
    }

    private void bind(Intent intent, boolean onlyBound) {
        // Binding creates the service through controller, so these services exist before any
        // activity runs; onBind is called once per intent, here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller(intent.getComponent()).get().onBind(intent));
        if (onlyBound)
            bindOnly.add(new Intent.FilterComparison(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) controller(new ComponentName(app, type)).get();
    }

    /** The one instance of the component's service, created on first use. */
    private ServiceController<? extends Service> controller(ComponentName component) {
        // The class is loaded by name with this class's loader, and create() runs only on first
        // use.
        return services.computeIfAbsent(ReflectionHelpers.loadClass(getClass().getClassLoader(), component.getClassName()),
                type -> Robolectric.buildService((Class<? extends Service>) type).create());
    }

    /** The player screen, started and settled. */
    ActivityController<Audio503135> launch() {
        // setup runs the activity through create, start and resume and makes it visible.
        ActivityController<Audio503135> screen = Robolectric.buildActivity(Audio503135.class).setup();
        settle();
        return screen;
    }

    /** The screen's track list, laid out so that its rows exist. */
    static RecyclerView rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // measure(0, 0) passes unspecified specs; the fixed 480x800 layout then makes the list
        // create its row children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Adds each local broadcast of these actions to heard, in the order they are sent. */
    void listen(List<Intent> heard, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Broadcasts that carry the default category match too, since every category an intent
        // carries must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /** Delivers every started intent and runs the loopers until nothing more is started. */
    void settle() {
        // At most 200 rounds, so services that keep starting each other fail with an
        // AssertionError instead of looping forever.
        for (int round = 0; round < 200; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Worker threads and the main looper may still start more services, so the loop
                // ends only when nothing has been started after both have run.
                idleWorkers();
                ShadowLooper.idleMainLooper();
                if (shadowOf(app).peekNextStartedService() == null)
                    return;
                continue;
            }
            if (bindOnly.contains(new Intent.FilterComparison(intent)))
                continue;
            // Each delivered intent gets its own start id.
            controller(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
            idleWorkers();
        }
        throw new AssertionError("the app did not settle");
    }

    /** Lets each IntentService's worker thread finish what it was handed. */
    private void idleWorkers() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                // The IntentService's private looper; idling it runs the queued intents through
                // onHandleIntent on this thread.
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
    }
}
