package com.syderio.aldkerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, which starts no service by itself: each
 * service the app starts is created and handed its intent, one instance per class while it runs,
 * and AudioCacheService answers bindService. Also serves files over HTTP on 127.0.0.1.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Set<String> held = new HashSet<>();
    private int startId;
    private HttpServer server;

    AppHost() throws Exception {
        // a new process: no service asked for, no cache map registered, no current playlist
        shadowOf(app).clearStartedServices();
        final Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        Audioplayer_1584559523_62f2dac577_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1584559523_acecdda3d3_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1584559524_5dac4214db_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1584559525_de612fd6ab_PlaylistManager.setCurrentPlaylist(null);

        final ServiceController<AudioCacheService> audioCache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), audioCache);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                audioCache.get().onBind(null));
    }

    /**
     * Binds AudioCacheService as the screen does, and returns the service its LocalBinder hands back.
     * Robolectric records a bind as a start too; with the START action, as the screen binds, that
     * start does nothing.
     */
    AudioCacheService bindAudioCache() {
        final List<AudioCacheService> bound = new CopyOnWriteArrayList<>();
        app.bindService(new Intent("com.syderio.aldkerapp.AudioCache.action.START", null, app, AudioCacheService.class),
                new ServiceConnection() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        bound.add(((LocalBinder<AudioCacheService>) binder).getService());
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        runUntil(() -> !bound.isEmpty());
        return bound.get(0);
    }

    /** Collects the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the app, starting the services it asks for, until the condition holds (10 s at most). */
    void runUntil(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            runPending();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until the given action was broadcast, and returns the first such broadcast. */
    Intent await(List<Intent> received, String action) {
        runUntil(() -> find(received, action) != null);
        return find(received, action);
    }

    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /** Delivers what the main thread has pending and starts the services asked for. */
    void runPending() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start(Intent intent) {
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service != null) {
            // a service that stopped itself after its last start is gone
            final ShadowService shadow = shadowOf(service.get());
            if (shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(name))) {
                service.destroy();
                service = null;
            }
        }
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        if (held.remove(name))
            shadowOf(workerLooper(service.get())).pause();
        lastStartIds.put(name, ++startId);
        service.withIntent(intent).startCommand(0, startId);
    }

    /** From its next start on, the IntentService handles no intent until resumed. */
    void hold(Class<? extends IntentService> type) {
        held.add(type.getName());
    }

    void resume(Class<? extends IntentService> type) {
        shadowOf(workerLooper(services.get(type.getName()).get())).unPause();
    }

    private static Looper workerLooper(Service service) {
        try {
            final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Serves the body at the path, in 64 KB pieces, each after the given delay, and returns its URL
     * on 127.0.0.1.
     */
    String serve(String path, String contentType, byte[] body, long delayMillis) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, exchange -> {
            acceptHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; offset < body.length; offset += 65536) {
                    out.write(body, offset, Math.min(65536, body.length - offset));
                    out.flush();
                    Thread.sleep(delayMillis);
                }
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void close() {
        if (server != null)
            server.stop(0);
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
    }
}
