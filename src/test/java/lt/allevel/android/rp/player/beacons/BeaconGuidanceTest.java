/*
 * Tests beacon guidance end to end with the Tour helpers. Each test launches a playlist built from
 * item and near strings, then hands the range notifier scans whose beacons report chosen distances
 * in metres. It then reads which tracks the MediaPlayer shadows show as started. near gives a
 * trigger distance in centimetres, so a beacon at 1.5 m against a 300 cm limit sits at half its
 * range.
 */
package lt.allevel.android.rp.player.beacons;

import static lt.allevel.android.rp.player.Harness.service;
import static lt.allevel.android.rp.player.Harness.waitUntil;
import static lt.allevel.android.rp.player.beacons.Tour.*;
import static org.junit.Assert.*;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import lt.allevel.android.rp.player.MainActivity;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlaylistLoadStatus;

/** Job 13: beacon guidance, from the project's launch to the track that sounds. */
@RunWith(RobolectricTestRunner.class)
public class BeaconGuidanceTest {
    private MainActivity main;

    @After
    public void closeApp() {
        if (main != null) {
            // Destroys the service that the test's app bound, after each test that got as far as a
            // launched screen.
            service(main).onDestroy();
        }
    }

    private void start(String config, String... items) throws Exception {
        // Launches with an empty extra playlist tail, then waits out the startup delay so that the
        // first scan counts.
        main = launch("park", playlist("park", config, String.join(",", items), ""));
        afterStartupDelay(service(main));
    }

    @Test
    public void launchingABeaconsProjectRangesItsBeaconsAndPlaysTheNearestItem() throws Exception {
        // item 4 first: guided, but with no beacon id of its own
        start("", item(4, "\"enableBeaconsGuidance\":true"), item(1, near(1, 300)), item(2, near(2, 200)), item(3, near(3, 100)));
        BeaconManager manager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        // The region being ranged carries the beaconUUID from the playlist's beaconsConfig.
        assertEquals(Identifier.parse(UUID), manager.getRangedRegions().iterator().next().getId1());

        // relative distances 0.5, 0.4 and out of range
        range(beacon(1, 1, 1.5), beacon(1, 2, 0.8), beacon(1, 3, 1.5));
        assertEquals(Set.of("track2.wav"), playing());

        // Another project without beacons stops the job; this one launched again restarts it.
        service(main).loadPlaylist("demo");
        // Loading a project without beacons stops the beacon job.
        waitUntil(() -> !service(main).getBeaconsService().isJobStarted());
        service(main).loadPlaylist("park");
        waitUntil(() -> service(main).getSessionClient().getStatus() == PlaylistLoadStatus.LOADED
                && service(main).getBeaconsService().isJobStarted());
        // After the job restarts there is still one notifier, so each scan is handled once and not
        // twice.
        assertEquals(1, manager.getRangingNotifiers().size());
    }

    @Test
    public void beaconIdsMapToItemsAndPlayedItemsAreRetriggeredOnlyWhereAllowed() throws Exception {
        // Item 2 matches beacon 2/1 through its own secondary id and has no distance limit, and
        // item 3 has guidance off although it names a beacon.
        main = launch("park", playlist("park", "", String.join(",", item(1, near(1, 300)),
                item(2, near(1, null) + ",\"beaconSecondaryId\":2,\"allowRetrigger\":true"),
                item(3, "\"enableBeaconsGuidance\":false,\"beaconTertiaryId\":3"), item(4, near(4, 300))), ""));
        range(beacon(1, 1, 0.5));
        assertEquals("ignored during the startup delay", Set.of(), playing());
        afterStartupDelay(service(main));

        // Beacon 9/9 matches no item and is ignored.
        range(beacon(1, 1, 0.5), beacon(9, 9, 0.1));
        assertEquals(Set.of("track1.wav"), playing());
        range(beacon(2, 1, 6.0));
        assertEquals("own second id, no distance limit", Set.of("track2.wav"), playing());
        range(beacon(1, 1, 0.2), beacon(1, 3, 0.1));
        assertEquals("item 1 played already, item 3 unguided", Set.of("track2.wav"), playing());
        range(beacon(1, 4, 1.0));
        assertEquals(Set.of("track4.wav"), playing());
        // Beacon 1/4 sits at relative distance 0.1, yet item 2, which has no limit, wins.
        range(beacon(1, 4, 0.3), beacon(2, 1, 8.0));
        assertEquals("retrigger allowed, no limit is nearest", Set.of("track2.wav"), playing());
    }

    @Test
    public void sequentialModeSkipsItemsBehindOrTooFarAhead() throws Exception {
        String retrigger = ",\"allowRetrigger\":true";
        start(",\"sequentialMode\":true,\"skippingTolerance\":1", item(1, near(1, 300) + retrigger),
                item(2, near(2, 300) + retrigger), item(3, near(3, 300) + retrigger), item(4, near(4, 300) + retrigger));
        // With nothing played yet, item 3 would skip items 1 and 2, more than the tolerance of 1,
        // so nothing starts.
        range(beacon(1, 3, 0.5));
        assertEquals(Set.of(), playing());
        range(beacon(1, 2, 1.0));
        assertEquals(Set.of("track2.wav"), playing());
        // Item 1 lies behind item 2 and is skipped, while item 4 skips only item 3 and so plays.
        range(beacon(1, 1, 0.2), beacon(1, 4, 1.0));
        assertEquals(Set.of("track4.wav"), playing());
        // Item 3 now lies behind item 4, so it stays silent even though it allows retrigger.
        range(beacon(1, 3, 0.1));
        assertEquals(Set.of("track4.wav"), playing());
    }

    @Test
    public void untriggerStopsAnItemOnceItsBeaconIsBeyondItsUntriggerDistanceOrLost() throws Exception {
        String untrigger = ",\"beaconEnableUntrigger\":true";
        start("", item(1, near(1, 200) + untrigger + ",\"beaconMaxDistanceToUntriggerCm\":400"),
                item(2, near(2, 200)), item(3, near(3, 200) + untrigger));
        range(beacon(1, 1, 1.5));
        assertEquals(Set.of("track1.wav"), playing());
        // 3.0 m lies outside the 200 cm trigger distance but inside the 400 cm untrigger distance.
        range(beacon(1, 1, 3.0));
        assertEquals("still within the untrigger distance", Set.of("track1.wav"), playing());
        range(beacon(1, 1, 5.0));
        assertEquals(Set.of(), playing());

        range(beacon(1, 2, 1.0));
        // An empty scan loses every beacon, yet item 2 has no untrigger and keeps playing.
        range();
        assertEquals("no untrigger", Set.of("track2.wav"), playing());
        range(beacon(1, 3, 1.0));
        // Item 3 has untrigger enabled but no untrigger distance, so only losing its beacon stops
        // it.
        range(beacon(1, 3, 6.0));
        assertEquals("held while seen", Set.of("track3.wav"), playing());
        range();
        assertEquals(Set.of(), playing());
    }
}
