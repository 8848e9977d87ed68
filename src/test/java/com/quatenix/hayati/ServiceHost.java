package com.quatenix.hayati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android that Robolectric leaves out: it creates each started service, hands it
 * its intents, binds AudioCacheService, and destroys a service once it has stopped itself.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /** Robolectric lists a bind with the started services; the host binds it instead. */
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    private int startId;

    ServiceHost() {
        // a new process: none of the program's static state is left
        Audioplayer_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "playing", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                bindIntent.getComponent(), service(AudioCacheService.class).onBind(bindIntent));
    }

    /** The running instance of a service, created when it is not running. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    boolean isRunning(Class<? extends Service> type) {
        return running.containsKey(type.getName());
    }

    /** The player screen's grid. */
    static RecyclerView grid(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (RecyclerView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    /** What the grid's cells show, in order. */
    static List<String> cells(Activity activity) {
        RecyclerView grid = grid(activity);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return cells;
    }

    /** Binds AudioCacheService as the player screen does, and hands back what the binder holds. */
    @SuppressWarnings("unchecked")
    AudioCacheService bindCache() {
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((LocalBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        until(() -> bound[0] != null);
        return bound[0];
    }

    /** Every local broadcast of these actions from now on, in order. */
    List<Intent> record(String... actions) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        return running.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs the main looper and the services until the condition holds. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void step() {
        // lets the views' frames, which wait on the looper's clock, run too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.filterEquals(bindIntent)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            controller(name).withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(name, startId);
        }
        running.entrySet().removeIf(entry -> {
            ShadowService shadow = shadowOf(entry.getValue().get());
            if (!shadow.isStoppedBySelf()) {
                return false;
            }
            // stopSelf() leaves the id at 0; stopSelf(id) stops only when no later start came
            int id = shadow.getStopSelfId();
            if ((id == 0) || (id == lastStartIds.get(entry.getKey()))) {
                entry.getValue().destroy();
                return true;
            }
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }
}
