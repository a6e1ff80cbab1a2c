package lt.allevel.android.rp.player.beacons;

import static lt.allevel.android.rp.player.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lt.allevel.android.rp.player.MainActivity;
import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlaylistLoadStatus;

/**
 * A beacon-guided tour served by the playlist server stand-in, launched from the project list,
 * with the phone's radio and audio output played by the test: beacons are handed to the app's
 * range notifier as a scan hands them, and the MediaPlayer shadows tell which tracks sound.
 */
public final class Tour {
    public static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private static final List<ShadowMediaPlayer> PLAYERS = new CopyOnWriteArrayList<>();

    private Tour() {
    }

    /** An item playing media/track{seq}.wav (a copy of demo's 3 s track), with the given triggers. */
    public static String item(int seq, String triggers) {
        return "{\"id\":" + (100 + seq) + ",\"seqNum\":" + seq + ",\"title\":\"Stop " + seq + "\",\"mediaFile\":{\"storePath\":"
                + "\"media/track" + seq + ".wav\",\"etag\":\"e" + seq + "\",\"mediaInfo\":{\"mediaDuration\":3000}},"
                + "\"translations\":[],\"fadeInMs\":0,\"fadeOutMs\":0,\"triggers\":{" + triggers + "}}";
    }

    /** Beacon guidance on: the item's beacon (second id from the project) and its trigger distance. */
    public static String near(int id3, Integer cm) {
        return "\"enableBeaconsGuidance\":true,\"beaconTertiaryId\":" + id3 + ",\"beaconMaxDistanceToTriggerCm\":" + cm;
    }

    /** A beacons-mode project (manual mode off, no translations) on the channel of that name. */
    public static String playlist(String channel, String beaconsConfig, String items, String more) {
        return "{\"id\":9,\"name\":\"Beacon tour\",\"version\":1,\"lastModified\":\"2024-06-01T08:00:00\","
                + "\"activeChannel\":{\"urlId\":\"" + channel + "\",\"name\":\"Park\"},\"project\":{\"guidance\":{"
                + "\"enableManualMode\":false,\"enableBeaconsMode\":true,\"beaconsConfig\":{\"beaconUUID\":\"" + UUID
                + "\",\"beaconId2\":1" + beaconsConfig + "}}},\"items\":[" + items + "],\"translationsEnabled\":false" + more + "}";
    }

    /**
     * Serves the playlist, saves it as a project loaded before, starts the app on a phone with BLE
     * and launches the project's row; returns once the playlist is LOADED and the beacon job runs.
     */
    public static MainActivity launch(String channel, String playlist) throws Exception {
        Path dir = DATA.toPath().resolve(channel);
        Files.createDirectories(dir.resolve("media"));
        Files.writeString(dir.resolve("playlist.json"), playlist);
        for (int i = 1; i <= 4; i++) {
            Files.copy(DATA.toPath().resolve("demo/media/track" + Math.min(i, 3) + ".wav"),
                    dir.resolve("media/track" + i + ".wav"), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(new File(filesDir(), "projects.json").toPath(), "{\"playlists\":[" + playlist + "]}");
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null); // the library's singleton would still hold the previous test's app
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        registerMedia(channel);
        PLAYERS.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(shadow));

        MainActivity main = startMain().get();
        RecyclerView list = main.findViewById(R.id.projectsList);
        waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.launchButton).performClick();
        waitUntil(() -> service(main).getSessionClient().getStatus() == PlaylistLoadStatus.LOADED
                && service(main).getBeaconsService().isJobStarted());
        return main;
    }

    /** Waits out the beacon job's startup delay (3 s of the app's clock, System.currentTimeMillis). */
    public static void afterStartupDelay(PlaybackService service) throws InterruptedException {
        long left = service.getBeaconsService().startTime + 3050 - System.currentTimeMillis();
        if (left > 0) {
            Thread.sleep(left);
        }
    }

    /** A beacon of the tour's UUID as a scan reports it: its RSSI is the one at which the app's distance calculator gives that distance. */
    public static Beacon beacon(int id2, int id3, double meters) {
        double weak = -120, strong = -20;
        for (int i = 0; i < 60; i++) {
            double rssi = (weak + strong) / 2;
            if (scanned(id2, id3, rssi).getDistance() > meters) {
                weak = rssi;
            } else {
                strong = rssi;
            }
        }
        Beacon b = scanned(id2, id3, strong);
        if (Math.abs(b.getDistance() - meters) > 0.01) {
            throw new IllegalArgumentException("No RSSI gives " + meters + " m");
        }
        return b;
    }

    private static Beacon scanned(int id2, int id3, double rssi) {
        return new Beacon.Builder().setId1(UUID).setId2(String.valueOf(id2)).setId3(String.valueOf(id3))
                .setTxPower(-59).setRssi((int) Math.round(rssi)).setRunningAverageRssi(rssi).build();
    }

    /** Hands one scan cycle's beacons to the range notifier of the app's region, as the scanner does. */
    public static void range(Beacon... beacons) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        manager.getRangingNotifiers().forEach(n -> n.didRangeBeaconsInRegion(Arrays.asList(beacons),
                manager.getRangedRegions().iterator().next()));
    }

    /** The media files that sound now. */
    public static Set<String> playing() {
        return PLAYERS.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED)
                .map(p -> p.getSourceUri().getLastPathSegment()).collect(Collectors.toSet());
    }
}
