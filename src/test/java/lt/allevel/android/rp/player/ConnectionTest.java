/*
 * Robolectric tests of how the app keeps and finds its MQTT connection in audience mode. Each test
 * builds on an MqRig, starts one or two embedded brokers, enters a playlist mode and drives the
 * app from a test client while polling for results with waitUntil. The shadowed NsdManager plays
 * the network: tests wait until the app registers a discovery listener for _mqtt._tcp, then answer
 * it through answerSearch with a broker on 127.0.0.1. The rig belongs to the test instance and is
 * closed after every test.
 */
package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource.PLAYLIST;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.lifecycle.LiveData;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lt.allevel.android.rp.player.comm.CommunicationStatus;
import lt.allevel.android.rp.player.ui.PlayerActivity;
import lt.allevel.android.rp.remoteplayerlib.comm.PlaylistMode;

/** Jobs 11 and 12: the connection watch, and finding the guide's broker over DNS-SD. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own rig.
     */
    private final MqRig rig = new MqRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void silenceReportsDisconnectedAndUpdatesReconnect() throws Exception {
        MqttClient guide = rig.client(rig.startRemoteBroker());
        rig.enterMode("second", PlaylistMode.AUDIENCE, PlayerActivity.class);
        LiveData<CommunicationStatus> status = rig.service.getCommStatusFeed();
        // Publishing repeats until intro.wav plays and the status is no longer DISCONNECTED, so
        // the later wait measures a fresh drop rather than a start-up state.
        rig.publishUntil(guide, "second", PLAYLIST, true, 0, 0,
                () -> rig.playing("intro.wav") && status.getValue() != CommunicationStatus.DISCONNECTED);

        // The guide falls silent while this phone's screen is off and its Wi-Fi has no network.
        Window window = rig.main.get().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clearing the keep-screen-on flag and marking the device non-interactive lets the
        // assertion below show that the app sets the flag again itself.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsInteractive(false);
        waitUntil(() -> status.getValue() == CommunicationStatus.DISCONNECTED);
        // The drop must come only after more than 2000 ms without a publish from the guide.
        assertTrue(System.currentTimeMillis() - rig.lastPublished > 2000);
        assertNotEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The wake-up intent follows the status on the monitor's thread.
        Intent[] wakeUp = new Intent[1];
        // A one-element array, because the lambda can assign only through an effectively final
        // reference; the poll keeps the intent it finds.
        waitUntil(() -> (wakeUp[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), wakeUp[0].getComponent().getClassName());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, wakeUp[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // A new publish must bring the status back to CONNECTED.
        rig.publishUntil(guide, "second", PLAYLIST, true, 0, 0,
                () -> status.getValue() == CommunicationStatus.CONNECTED);
    }

    @Test
    public void audienceFindsTheGuidesBrokerOverDnsSd() throws Exception {
        rig.startRemoteBroker(); // reachable, but the guide sends nothing there
        // The guide's client talks only to this local broker, whose port the search answer will
        // carry.
        int localPort = rig.startBroker();
        MqttClient guide = rig.client(localPort);
        rig.enterMode("second", PlaylistMode.AUDIENCE, PlayerActivity.class);

        // The network answers the app's search for _mqtt._tcp.
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        waitUntil(() -> nsd.getDiscoveryListeners("_mqtt._tcp") != null);
        answerSearch(nsd, 0, localPort);
        assertNull(nsd.getDiscoveryListeners("_mqtt._tcp")); // the search ends

        // Updates on the broker found (the remote one silent) make the app play.
        rig.publishUntil(guide, "second", PLAYLIST, true, 0, 0, () -> rig.playing("intro.wav"));
    }

    @Test
    public void aSearchThatFailsToStartIsStartedAgain() throws Exception {
        rig.startRemoteBroker();
        int localPort = rig.startBroker();
        MqttClient guide = rig.client(localPort);
        rig.enterMode("second", PlaylistMode.AUDIENCE, PlayerActivity.class);

        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        waitUntil(() -> nsd.getDiscoveryListeners("_mqtt._tcp") != null);
        // The first search's start fails; the app is expected to register a second listener, which
        // is answered at index 1.
        nsd.getDiscoveryListeners("_mqtt._tcp").get(0).onStartDiscoveryFailed("_mqtt._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        waitUntil(() -> nsd.getDiscoveryListeners("_mqtt._tcp").size() == 2); // the next retry searches again
        answerSearch(nsd, 1, localPort);
        rig.publishUntil(guide, "second", PLAYLIST, true, 0, 0, () -> rig.playing("intro.wav"));
    }

    /** Closing the app stops the local client, still searching, and the connection watch. */
    @Test
    public void closingStopsTheSearchingClientAndTheConnectionWatch() throws Exception {
        rig.startRemoteBroker();
        // Monitor threads already alive, for example from earlier tests in the same JVM, are
        // excluded so that only this start's threads are tracked.
        Set<Thread> before = monitors();
        rig.enterMode("second", PlaylistMode.AUDIENCE, PlayerActivity.class);
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        waitUntil(() -> nsd.getDiscoveryListeners("_mqtt._tcp") != null);
        Set<Thread> started = new HashSet<>();
        waitUntil(() -> {
            started.addAll(monitors());
            started.removeAll(before);
            return !started.isEmpty();
        });

        rig.service.onDestroy();
        rig.service = null;
        // Waits until every monitor thread started by this run has ended.
        waitUntil(() -> started.stream().noneMatch(Thread::isAlive));

        // The search is answered after all: the stopped client does not connect (it retried every 5 s).
        try (ServerSocket broker = new ServerSocket(0)) {
            // 12000 ms covers more than two of the client's 5 s retries, so a still-running client
            // would have connected in that time.
            broker.setSoTimeout(12000);
            answerSearch(nsd, 0, broker.getLocalPort());
            // accept timing out shows that no connection reached the port.
            assertThrows(SocketTimeoutException.class, broker::accept);
        }
    }

    /**
     * Monitor threads are recognised only by this exact thread name.
     */
    private static Set<Thread> monitors() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Receiver timeout monitor")).collect(Collectors.toSet());
    }

    /** The network answers the app's search number {@code search} for _mqtt._tcp with a broker on the port. */
    private static void answerSearch(ShadowNsdManager nsd, int search, int port) throws Exception {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("RemotePlayer MQTT");
        found.setServiceType("_mqtt._tcp.");
        nsd.getDiscoveryListeners("_mqtt._tcp").get(search).onServiceFound(found);
        // Finding the service must make the app ask for exactly one resolve.
        assertEquals(1, nsd.getResolveListeners(found).size());
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("RemotePlayer MQTT");
        resolved.setServiceType("_mqtt._tcp.");
        // The resolved address points the app at the given port on the loopback interface.
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
    }
}
