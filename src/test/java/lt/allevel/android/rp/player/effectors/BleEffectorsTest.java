/*
 * BleEffectorsService is tested as it switches Shelly devices on over Bluetooth LE when the
 * playlist position enters a window or a beacon comes close enough. Each Shelly intercepts GATT
 * connections for its address, offers the RPC service with three characteristics and logs every
 * write and read, so a test can compare its log with exchange. The first test launches the whole
 * app on a project with effectors. The others build the service directly, with Feeds pushing
 * beacon readings and player positions into the consumers the real services use. The service's
 * maps are read and changed under its monitor, and times are moved back where waiting would take
 * too long.
 */
package lt.allevel.android.rp.player.effectors;

import static java.nio.charset.StandardCharsets.UTF_8;
import static lt.allevel.android.rp.player.Harness.service;
import static lt.allevel.android.rp.player.Harness.waitUntil;
import static lt.allevel.android.rp.player.beacons.Tour.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lt.allevel.android.rp.player.Harness;
import lt.allevel.android.rp.player.MainActivity;
import lt.allevel.android.rp.player.beacons.BeaconStatusUpdate;
import lt.allevel.android.rp.player.beacons.BeaconsService;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerService;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

/**
 * Job 14: BLE effectors. The Shelly devices are played by the test through Robolectric's Bluetooth
 * shadows. The service times its rules with System.currentTimeMillis (real time here): the first
 * back-offs (1 s, 2 s) are waited out; for the longer ones, the 10 s and the 30 s cool-down, the
 * times it recorded are moved back, as the time passing would.
 */
@RunWith(RobolectricTestRunner.class)
public class BleEffectorsTest {
    /**
     * Every device made is kept here so that tearDown can stop its radio thread.
     */
    private final List<Shelly> devices = new ArrayList<>();
    private PlaybackService app;
    private BleEffectorsService effectors;

    @After
    public void tearDown() {
        app.onDestroy();
        // effectors is set only by start; the launched-app test leaves it null.
        if (effectors != null) {
            effectors.destroy();
        }
        devices.forEach(d -> d.radio.shutdownNow());
    }

    @Test
    public void playingIntoTheWindowAndRangingTheBeaconSwitchTheShellyDevicesOn() throws Exception {
        Shelly relay = device("C0:49:EF:00:00:01"), dimmer = device("C0:49:EF:00:00:02");
        // The relay's trigger is item 1 at 1000 ms, with activeTimeoutMs 2500; the dimmer's is
        // beacon 9 within 200 cm, with no timeout.
        MainActivity main = launch("lights", playlist("lights", "", item(1, near(1, 300)), ",\"bleEffectorsConfig\":{\"bleEffectors\":["
                + effector("Lamp", "SHELLY_1_GEN3", relay.address, 2500, "switchOnPITrigger\":{\"itemSeqNum\":1,\"itemPositionInMs\":1000}")
                + "," + effector("Spot", "SHELLY_DIMMER_GEN3", dimmer.address, null, beaconTrigger(200, false)) + "]}"));
        app = service(main);
        afterStartupDelay(app);

        // Beacon 9 at 1.5 m is 150 cm, inside the dimmer's 200 cm, so the dimmer switches at once
        // while the relay waits for playback to reach 1000 ms.
        range(beacon(1, 1, 1.0), beacon(1, 9, 1.5));
        assertEquals(Set.of("track1.wav"), playing());
        waitUntil(() -> dimmer.log.size() == 4);
        assertEquals(exchange("{\"id\":1,\"src\":\"rp\",\"method\":\"Light.Set\",\"params\":{\"id\":0,\"on\":true}}"), dimmer.log);
        assertEquals("before the window", List.of(), relay.log);

        // Moving the looper 1.2 s takes the playback position past 1000 ms, into the relay's
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        waitUntil(() -> relay.log.size() == 4);
        // The relay's 2500 ms timeout is sent as toggle_after 2.
        assertEquals(exchange("{\"id\":1,\"src\":\"rp\",\"method\":\"Switch.Set\",\"params\":{\"id\":0,\"on\":true,\"toggle_after\":2}}"), relay.log);
    }

    @Test
    public void positionWindowsDistancesAndAddressesPickTheEffector() throws Exception {
        Shelly relay = device("C0:49:EF:00:00:11"), dimmer = device("C0:49:EF:00:00:12");
        // Lamp's address sits inside other text and must be picked out of it; Fan's "C0-49-EF" is
        // not a full address.
        Feeds feeds = start(effector("Lamp", "SHELLY_1_GEN3", "hall C0:49:EF:00:00:11 relay", null,
                        "switchOnPITrigger\":{\"itemSeqNum\":2,\"itemPositionInMs\":1000}"),
                effector("Spot", "SHELLY_DIMMER_GEN3", dimmer.address, null, beaconTrigger(200, false)),
                effector("Fan", "SHELLY_1_GEN3", "C0-49-EF", null, "switchOnPITrigger\":{\"itemSeqNum\":2,\"itemPositionInMs\":0}"));
        // Traced: item 1 at 1500 is the wrong item for Lamp, item 2 at 999 is before its 1000 ms
        // and 11000 is past its window. Beacon 9 at 250 cm is beyond 200, and beacon 8 is not the
        // one configured. Fan is never queued in any step, as the empty queue shows here and at
        // the end.
        feeds.at(1, 1500);
        feeds.at(2, 999);
        feeds.at(2, 11000);
        feeds.range(9, 2.5);
        feeds.range(8, 0.5);
        assertEquals(Set.of(), queued());

        feeds.at(2, 1000);
        feeds.range(9, 1.5);
        waitUntil(() -> relay.log.size() == 4 && dimmer.log.size() == 4 && queued().isEmpty());
    }

    @Test
    public void anActivatedEffectorWaits10sAndOneWithoutRetriggerIsNotActivatedAgain() throws Exception {
        Shelly relay = device("C0:49:EF:00:00:21"), dimmer = device("C0:49:EF:00:00:22"), fan = device("C0:49:EF:00:00:23");
        Feeds feeds = start(effector("Spot", "SHELLY_DIMMER_GEN3", dimmer.address, null, beaconTrigger(200, true)),
                effector("Lamp", "SHELLY_1_GEN3", relay.address, null, beaconTrigger(200, false)),
                effector("Fan", "SHELLY_1_GEN3", fan.address, null, "switchOnPITrigger\":{\"itemSeqNum\":1,\"itemPositionInMs\":0}"));
        // All three effectors fire in the first round: Spot and Lamp on beacon 9 at 100 cm, Fan on
        // item 1 at 0 ms.
        feeds.range(9, 1.0);
        feeds.at(1, 0);
        waitUntil(() -> relay.log.size() == 4 && dimmer.log.size() == 4 && fan.log.size() == 4 && queued().isEmpty());

        feeds.range(9, 1.0);
        feeds.at(1, 500);
        // Just after activation nothing is queued again, because each effector waits 10 s.
        assertEquals(Set.of(), queued());
        synchronized (effectors) {
            // Each activation time is moved back by 10 s, as if the wait had passed.
            effectors.effectorsAfterActivation.replaceAll((e, at) -> at - 10_000);
        }
        feeds.range(9, 1.0);
        feeds.at(1, 1000);
        waitUntil(() -> dimmer.log.size() == 8 && fan.log.size() == 8 && queued().isEmpty());
        // Spot and Fan reach 8 entries, a second full exchange, while Lamp stays at 4 because its
        // allowRetrigger is false.
        assertEquals("no retrigger", 4, relay.log.size());
    }

    @Test
    public void aFailedActivationIsRetriedWithGrowingBackOffThenCooledDown() throws Exception {
        Shelly dimmer = device("C0:49:EF:00:00:31");
        // While refusing, each connection ends with GATT_ERROR, so every attempt fails.
        dimmer.refusing = true;
        Feeds feeds = start(effector("Spot", "SHELLY_DIMMER_GEN3", dimmer.address, null, beaconTrigger(200, true)));
        feeds.range(9, 1.0);
        waitUntil(() -> dimmer.connects.size() == 3);
        // The first two retries are waited out in real time and come at least 1 s and then at
        // least 2 s apart.
        assertTrue(dimmer.connects.get(1) - dimmer.connects.get(0) >= 1000);
        assertTrue(dimmer.connects.get(2) - dimmer.connects.get(1) >= 2000);
        for (int failures = 3; failures <= 5; failures++) {
            // Traced: after 3 failures the back-off is 1000 << 2 = 4000 ms and 2 retries are left;
            // after 4 it is 8000 ms with 1 left. After 5, 1000 << 4 = 16000 is capped at 10000,
            // with 0 left. The assertion accepts any remaining time above half the back-off and up
            // to the whole of it.
            long backOff = Math.min(1000L << (failures - 1), 10_000);
            int retries = 5 - failures;
            waitUntil(() -> retriesLeft() == retries);
            synchronized (effectors) {
                long left = effectors.effectorsBackoffUntil.values().iterator().next() - System.currentTimeMillis();
                assertTrue(left + " ms", left > backOff / 2 && left <= backOff);
                // Clearing the deadline lets the next retry run without the wait.
                effectors.effectorsBackoffUntil.clear(); // the back-off has passed
            }
        }
        waitUntil(() -> queued().isEmpty());
        // One first attempt plus five retries gives six connections.
        assertEquals("tried 1 + 5 times", 6, dimmer.connects.size());

        dimmer.refusing = false;
        feeds.range(9, 1.0);
        // The device answers now, but the failed effector is cooling down and is not queued.
        assertEquals("cooling down", Set.of(), queued());
        synchronized (effectors) {
            // Each failure time is moved back by 30 s, which ends the cool-down.
            effectors.effectorsFailed.replaceAll((e, at) -> at - 30_000);
        }
        feeds.range(9, 1.0);
        waitUntil(() -> dimmer.log.size() == 4);
    }

    /**
     * activeMs null prints as JSON null. The trigger string starts with its key and no opening
     * quote, because this method adds the `,"` before it; the closing brace ends the effector
     * object.
     */
    private static String effector(String title, String type, String address, Integer activeMs, String trigger) {
        return "{\"title\":\"" + title + "\",\"type\":\"" + type + "\",\"bleAddress\":\"" + address
                + "\",\"activeTimeoutMs\":" + activeMs + ",\"" + trigger + "}";
    }

    private static String beaconTrigger(int cm, boolean retrigger) {
        return "switchOnBeaconTrigger\":{\"beaconTertiaryId\":9,\"beaconMaxDistanceToTriggerCm\":" + cm
                + ",\"allowRetrigger\":" + retrigger + "}";
    }

    /** What the device sees: the request's length, the request, then the app reads the response's length and the response. */
    private static List<String> exchange(String request) {
        // Lengths are string lengths, which match the UTF-8 byte counts because every character
        // here is ASCII.
        return List.of("write tx_ctl " + request.length(), "write data " + request,
                "read rx_ctl " + Shelly.RESPONSE.length(), "read data " + Shelly.RESPONSE);
    }

    private Shelly device(String address) {
        Shelly device = new Shelly(address);
        devices.add(device);
        return device;
    }

    /** The effectors service wired as PlaybackService wires it, on a project with these effectors. */
    private Feeds start(String... effectorsJson) throws Exception {
        assertNotNull(Harness.SERVER); // the server stand-in's URL is set before SessionClient loads
        app = Robolectric.setupService(PlaybackService.class);
        Feeds feeds = new Feeds(app);
        // Feeds serves as the beacon service, and its player as the player service, so range and
        // at reach the effectors service directly.
        effectors = new BleEffectorsService(app, feeds.player, feeds, app.getSystemService(BluetoothManager.class));
        String json = playlist("fx", "", item(1, near(1, 300)) + "," + item(2, near(2, 300)),
                ",\"bleEffectorsConfig\":{\"bleEffectors\":[" + String.join(",", effectorsJson) + "]}");
        // Unknown properties are ignored so that JSON fields with no matching property pass, and
        // JavaTimeModule handles java.time values.
        effectors.init(new ObjectMapper().registerModule(new JavaTimeModule())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, Playlist.class));
        return feeds;
    }

    private Set<String> queued() {
        synchronized (effectors) {
            // This read is made under the service's monitor, like every other read of its maps
            // here.
            return effectors.effectorsToActivate.keySet().stream().map(e -> e.getTitle()).collect(Collectors.toSet());
        }
    }

    private int retriesLeft() {
        synchronized (effectors) {
            // The result is -1 when nothing is queued; with one effector queued, it is that
            // effector's retries left.
            return effectors.effectorsToActivate.values().stream().findFirst().orElse(-1);
        }
    }

    /** The beacon job's per-beacon readings and the player's position reports, as those services hand them on. */
    private static final class Feeds extends BeaconsService {
        final Player player;

        Feeds(PlaybackService service) {
            super(service);
            player = new Player(service);
        }

        void range(int id3, double meters) {
            // id3 is the beacon's third id, matched against beaconTertiaryId; the distance is in
            // meters, so 1.5 means 150 cm.
            beaconsRangingConsumer.accept(new BeaconStatusUpdate(UUID, 1, id3, meters));
        }

        void at(int seqNum, long positionMs) {
            // Track index is seqNum - 1, so item seqNum 1 plays as index 0.
            player.report(new PlayerStatusUpdate(PlayerSource.PLAYLIST, true, seqNum - 1, positionMs, 0L, seqNum));
        }
    }

    private static final class Player extends PlayerService {
        Player(PlaybackService service) {
            super(service);
        }

        void report(PlayerStatusUpdate update) {
            playerStatusConsumer.accept(update);
        }
    }

    /**
     * A Shelly Gen3 device in radio range, speaking its BLE RPC: the request's length is written to
     * tx_ctl and the request to data; the response's length is then read from rx_ctl and the
     * response from data. Like the radio, it answers each GATT call a moment later, on its own thread.
     */
    static final class Shelly implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
        /**
         * Every request gets this same response.
         */
        static final String RESPONSE = "{\"id\":1,\"src\":\"shelly1g3\",\"dst\":\"rp\",\"result\":{\"was_on\":false}}";
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<Long> connects = new CopyOnWriteArrayList<>();
        /**
         * A single thread keeps the answers in the order they were scheduled.
         */
        final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
        final String address;
        /**
         * It is set from the test's thread and read each time a connection starts.
         */
        volatile boolean refusing;

        Shelly(String address) {
            this.address = address;
            BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                    .getAdapter().getRemoteLeDevice(address, BluetoothDevice.ADDRESS_TYPE_PUBLIC);
            shadowOf(device).setGattConnectionInterceptor(this);
        }

        /**
         * The service and characteristic UUIDs share one prefix and differ only in the given tail.
         */
        private static java.util.UUID rpc(String tail) {
            return java.util.UUID.fromString("5f6d4f53-5f52-5043-5f" + tail);
        }

        private static BluetoothGattCharacteristic add(BluetoothGattService service, String tail) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(rpc(tail), BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(c);
            return c;
        }

        private void later(Runnable answer) {
            // The 20 ms delay on the radio thread makes every callback reach the app
            // asynchronously, as over a real link.
            radio.schedule(answer, 20, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onNewGattConnection(BluetoothGatt gatt) {
            // Connection times let the back-off test measure the gaps between attempts.
            connects.add(System.currentTimeMillis());
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            // The app's own callback is kept; the replacement logs each call and hands it on.
            BluetoothGattCallback app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(rpc("53-56435f49445f"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic tx = add(service, "74-785f63746c5f"), data = add(service, "64-6174615f5f5f"),
                    rx = add(service, "72-785f63746c5f");
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    later(() -> app.onConnectionStateChange(g, status, state));
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    later(() -> app.onMtuChanged(g, mtu, status));
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    later(() -> app.onServicesDiscovered(g, status));
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    if (c == tx) {
                        log.add("write tx_ctl " + ByteBuffer.wrap(c.getValue()).getInt());
                    } else if (c == data) {
                        log.add("write data " + new String(c.getValue(), UTF_8));
                        // Once the request is written, rx_ctl holds the response length as a
                        // 4-byte big-endian int and data holds the response, ready for the app's
                        // reads.
                        rx.setValue(ByteBuffer.allocate(4).putInt(RESPONSE.length()).array());
                        data.setValue(RESPONSE.getBytes(UTF_8));
                    }
                    later(() -> app.onCharacteristicWrite(g, c, status));
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                    // A read of rx_ctl is logged as its int length; any other read is logged as
                    // text.
                    log.add(c == rx ? "read rx_ctl " + ByteBuffer.wrap(value).getInt() : "read data " + new String(value, UTF_8));
                    later(() -> app.onCharacteristicRead(g, c, value, status));
                }
            });
            // A refusing device reports a failed disconnect instead of connecting.
            if (refusing) {
                later(() -> app.onConnectionStateChange(gatt, 133 /* GATT_ERROR */, BluetoothProfile.STATE_DISCONNECTED));
            } else {
                later(gatt::connect);
            }
        }
    }
}
