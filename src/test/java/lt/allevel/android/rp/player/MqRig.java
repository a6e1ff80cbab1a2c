/*
 * Stands in for the network and the other phone in the MQTT tests. It starts Moquette brokers on
 * free loopback ports, connects plain Paho clients and records every ShadowMediaPlayer the app
 * creates. enterMode takes MainActivity to a mode's screen. Order of calls: build the rig first,
 * so its create listener catches every player, then start brokers and point the app at the remote
 * one, then enter the mode, then publish or await updates. close stops the service, clients and
 * brokers, and removes the listener and the broker property.
 */
package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moquette.broker.Server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.PlaylistMode;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlaylistLoadStatus;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

/**
 * The network and the other phone for the MQTT jobs: Moquette brokers on loopback, plain Paho
 * clients, ShadowMediaPlayer told each WAV's real length, and the way from MainActivity to a mode.
 */
final class MqRig {
    /**
     * One mapper both writes published updates and reads received ones, so both sides share a
     * single JSON shape.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    final List<Server> brokers = new ArrayList<>();
    final List<MqttClient> clients = new ArrayList<>();
    /** Every MediaPlayer the app creates, in order. */
    final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    final Map<String, DataSource> media = new HashMap<>();
    ActivityController<MainActivity> main;
    PlaybackService service;
    /**
     * Increased before each publish, so the updates carry numbers 1, 2, 3 and so on across every
     * publishUntil call.
     */
    int seq = 0;
    /**
     * Volatile so a write here is visible to a thread that reads it.
     */
    volatile long lastPublished;

    MqRig() {
        // Installed at construction, so only players created after the rig exists are recorded.
        // close removes the listener.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
    }

    /** A broker with MQBrokerService's settings, but open to every publisher, on a free loopback port. */
    int startBroker() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port. The socket is closed so the broker can bind
        // the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("port", "" + port);
        p.setProperty("host", "127.0.0.1");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("immediate_buffer_flush", "true");
        Server server = new Server();
        server.startServer(p);
        brokers.add(server);
        return port;
    }

    /** Starts a broker and makes it the app's remote broker. */
    int startRemoteBroker() throws Exception {
        int port = startBroker();
        // The app's remote broker address. close clears it.
        System.setProperty("rp.remote.broker.url", "tcp://127.0.0.1:" + port);
        return port;
    }

    MqttClient client(int port) throws Exception {
        // Memory persistence writes no files, and the generated id gives each client its own
        // session.
        MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, MqttClient.generateClientId(), new MemoryPersistence());
        c.connect();
        clients.add(c);
        return c;
    }

    List<PlayerStatusUpdate> listen(MqttClient c, String topic) throws Exception {
        List<PlayerStatusUpdate> got = Collections.synchronizedList(new ArrayList<>());
        // Paho calls the callback on its own thread, so the list is synchronized. Subscribes with
        // QoS 1.
        c.subscribe(topic, 1, (t, m) -> got.add(JSON.readValue(m.getPayload(), PlayerStatusUpdate.class)));
        return got;
    }

    /** Publishes the update as the guide's phone does, renumbered every 700 ms, until done. */
    void publishUntil(MqttClient c, String channel, PlayerSource source, boolean playing, int index, long position,
                      BooleanSupplier done) throws Exception {
        // next starts at 0, so the first update is published at once.
        long next = 0;
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not act on " + source + " " + index + " " + position);
            }
            // Republishes every 700 ms with a new number. For example: sequence 1 at t, 2 at
            // t+700, 3 at t+1400, until done holds or 20 s pass.
            if (System.currentTimeMillis() >= next) {
                PlayerStatusUpdate u = new PlayerStatusUpdate(source, playing, index, position, 1L, ++seq);
                // Sent to RP/<channel>/commands with QoS 0, not retained.
                c.publish("RP/" + channel + "/commands", JSON.writeValueAsBytes(u), 0, false);
                lastPublished = System.currentTimeMillis();
                next = lastPublished + 700;
            }
            idleBriefly();
        }
    }

    static void idleBriefly() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The newest player the app has started, or null when none plays. */
    ShadowMediaPlayer playing() {
        synchronized (players) {
            // Scans from the newest player backwards. It holds the list's lock because the create
            // listener may add a player at the same moment.
            for (int i = players.size() - 1; i >= 0; i--) {
                if (players.get(i).getState() == ShadowMediaPlayer.State.STARTED) {
                    return players.get(i);
                }
            }
        }
        return null;
    }

    boolean playing(String file) {
        ShadowMediaPlayer p = playing();
        // False for a file that was never registered, because the lookup returns null and never
        // equals a data source.
        return p != null && p.getDataSource().equals(media.get(file));
    }

    /**
     * From MainActivity's start to the mode's screen: the call the pairing mode button makes, the
     * load, then the first (default) language button when the playlist has translations.
     */
    <T extends Activity> ActivityController<T> enterMode(String channel, PlaylistMode mode, Class<T> screen) throws Exception {
        // Media must be registered before the app creates players, or the shadows have no length
        // for them.
        media.putAll(registerMedia(channel));
        main = startMain();
        service = service(main.get());
        service.storeChannelUrlId(channel, mode);
        waitUntil(() -> service.getSessionClient().getStatus() == PlaylistLoadStatus.LOADED);
        ViewGroup langs = main.get().findViewById(R.id.langSelectPanel);
        // Only playlists with translations show languages. The first button is the default
        // language.
        if (service.getSessionClient().getPlaylist().isTranslationsEnabled()) {
            waitUntil(() -> langs.getChildCount() > 0);
            langs.getChildAt(0).performClick();
        }
        Intent next = Pairing.nextScreen(main.get());
        if (!next.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("Started " + next.getComponent());
        }
        // Robolectric records startActivity without launching it, so the mode's screen is built
        // from that intent here.
        ActivityController<T> c = Robolectric.buildActivity(screen, next).setup();
        // A condition that is always true drains the main looper once, letting the new screen's
        // posted work run.
        waitUntil(() -> true);
        return c;
    }

    /** Waits for an update from index {@code from} on that matches. */
    static <T> T await(List<T> list, int from, Predicate<T> p) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Iterating a synchronized list requires holding the list's own lock. from lets
            // callers skip updates received before their action.
            synchronized (list) {
                for (int i = from; i < list.size(); i++) {
                    if (p.test(list.get(i))) {
                        return list.get(i);
                    }
                }
            }
            idleBriefly();
        }
        throw new AssertionError("No such update in " + list);
    }

    void close() {
        if (service != null) {
            // The service stops first, so the app stops using the brokers before they go away.
            service.onDestroy();
        }
        for (MqttClient c : clients) {
            try {
                // Short timeouts, and swallowing errors, keep one failed client from stopping the
                // rest of the cleanup.
                c.disconnectForcibly(100, 100);
                c.close();
            } catch (Exception ignored) {
            }
        }
        brokers.forEach(Server::stopServer);
        ShadowMediaPlayer.setCreateListener(null);
        System.clearProperty("rp.remote.broker.url");
    }
}
