package com.elvovex.dj_remix_lagu_malaysia_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubMediaServer;

/**
 * The host's part under Robolectric: runs the services the app starts or binds, as Android does,
 * waits for work on other threads and records local broadcasts.
 */
final class AndroidHost {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private AndroidHost() {
    }

    // No service running or asked for, and a fresh LocalBroadcastManager with no receiver left behind.
    static void reset() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        running.clear();
    }

    // The running instance of a service, created on first use.
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) running.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    // Lets bindService hand the running service's binder to the client.
    static void allowBinding(Class<? extends Service> type) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, type), service(type).onBind(new Intent(app, type)));
    }

    // Starts each service the app asked for with startService or startForegroundService.
    @SuppressWarnings("unchecked")
    static void deliverStartedServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                continue;  // Robolectric lists bindService's intent too: binding starts no command
            }
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            running.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    // Whether the next service the app asked to start, not yet delivered, is of this class.
    static boolean startsNext(Class<? extends Service> type) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        return started != null && started.getComponent().getClassName().equals(type.getName());
    }

    // The stub media server on its port, for each test of a class that has it as a rule.
    static ExternalResource stubMediaServer() {
        return new ExternalResource() {
            private HttpServer server;

            @Override
            protected void before() throws IOException {
                server = StubMediaServer.start(StubMediaServer.PORT);
            }

            @Override
            protected void after() {
                server.stop(0);
            }
        };
    }

    // Runs the main looper and the started services until the condition holds, for at most ten seconds.
    static boolean await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    // Records every local broadcast with one of these actions.
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    // Starts the player screen as Android would and waits until it lists the playlist and has its cache.
    static ActivityController<AudioplayerActivity> launch() throws Exception {
        // The MediaPlayer stand-in takes any file as a second of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        allowBinding(AudioCacheService.class);
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        if (!await(() -> controller.get().cacheService != null && track(controller.get(), 0) != null)) {
            throw new AssertionError("the player lists no tracks");
        }
        return controller;
    }

    // The view of the track the screen lists at this position, or null.
    static View track(AudioplayerActivity activity, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.track_list)).findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    // The titles of the tracks the screen lists.
    static List<String> titles(AudioplayerActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View view; (view = track(activity, titles.size())) != null; ) {
            titles.add(((TextView) view.findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }
}
