/*
 * Drives a PlayerService through processUpdate with numbered status updates and checks which track
 * plays, where its player stands, and how crossfades and stops end. setUp reads the demo playlist
 * JSON and copies the subtitle files into the files folder of a Robolectric service. It also gives
 * ShadowMediaPlayer a duration for each media URI, so the service's players report those lengths.
 * Each test feeds updates through update(), which raises the shared seq counter and idles the main
 * looper. tearDown destroys the service after every test.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.player;

import static lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.receiver.MultiReceiverRulesTest;

/** PlayerService's switch, seek and stop decisions, on the demo playlist (tracks 3 s, pause and waiting 1 s). */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceRulesTest {

    /**
     * A bare service Robolectric can set up, used only as a Context for the files folder and data
     * sources; MultiReceiverRulesTest reuses it.
     */
    public static class Svc extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private PlayerService ps;
    /**
     * Sequence number of the last update sent; update pre-increments it, so the first update
     * carries 1, and tests reset it to act out a restarted sender.
     */
    private int seq = 0;

    @Before
    public void setUp() throws Exception {
        // Unknown properties are skipped and JavaTimeModule reads java.time fields, so extra
        // fields in the fixture don't fail the read.
        Playlist pl = new ObjectMapper().registerModule(new JavaTimeModule())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(new File("stubs/data/demo/playlist.json"), Playlist.class);
        pl.getItems().get(1).setFadeInMs(1000L); // long enough for a timed crossfade
        Service svc = Robolectric.setupService(Svc.class);
        File subs = new File(svc.getFilesDir(), "demo/subtitles");
        subs.mkdirs();
        // listFiles returns null when the folder is missing, so setUp fails with a
        // NullPointerException unless it runs from the folder holding stubs/.
        for (File f : new File("stubs/data/demo/subtitles").listFiles()) {
            Files.copy(f.toPath(), new File(subs, f.getName()).toPath());
        }
        // Registers 3000 ms for names starting with "track" and 1000 ms for the others; the shadow
        // players find these lengths only if the service opens the same URIs under demo/media.
        for (String f : new String[] {"track1", "track2", "track3", "pause", "waiting"}) {
            Uri uri = Uri.fromFile(new File(svc.getFilesDir(), "demo/media/" + f + ".wav"));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(svc, uri),
                    new ShadowMediaPlayer.MediaInfo(f.startsWith("track") ? 3000 : 1000, 0));
        }
        ps = new PlayerService(svc);
        ps.init("demo", pl, "", false);
    }

    @After
    public void tearDown() {
        ps.destroy();
    }

    /**
     * Every call carries a fresh number, so the service never sees it as a duplicate.
     */
    private void update(PlayerSource source, boolean playing, int index, long position) {
        ps.processUpdate(new PlayerStatusUpdate(source, playing, index, position, 0L, ++seq), false);
        shadowOf(Looper.getMainLooper()).idle(); // the player's seek completes there
    }

    /**
     * Gives -1 when no track is active, which the stop checks compare against.
     */
    private long playingId() {
        synchronized (ps) {
            return ps.activeTrack == null ? -1 : ps.activeTrack.getId();
        }
    }

    @Test
    public void switchSeekAndStopDecisions() throws Exception {
        update(PLAYLIST, true, 0, 0);
        // Kept so later steps can check that the same player is moved by seeks and reaches END
        // after the crossfade.
        MediaPlayer track1 = ps.activePlayer;
        assertEquals(101, playingId());
        assertTrue(track1.isPlaying());
        // Trace: 400 ms off is under 500, so the position stays 0; 1600 ms off is over it, so the
        // player seeks to 1600.
        update(PLAYLIST, true, 0, 400);          // within the sync limit (500): left alone
        assertEquals(0, track1.getCurrentPosition());
        update(PLAYLIST, true, 0, 1600);         // off by more: seek
        assertEquals(1600, track1.getCurrentPosition());
        // Reuses the current seq instead of raising it, so this update counts as already seen and
        // position 0 is not applied.
        ps.processUpdate(new PlayerStatusUpdate(PLAYLIST, true, 0, 0, 0L, seq), false); // old number
        assertEquals(1600, track1.getCurrentPosition());

        update(PLAYLIST, true, 1, 0);            // another track: crossfade over 1 s
        synchronized (ps) {
            assertEquals(PlayerService.PlayerStatus.PLAYING_XFADE, ps.status);
            assertSame(track1, ps.xFadePlayer);
            assertEquals(102, playingId());
        }
        // The fade runs in real time over the 1000 ms set in setUp, so the test polls for up to 5
        // s for the old player to end.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(track1).getState() != ShadowMediaPlayer.State.END && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        synchronized (ps) {
            assertEquals(PlayerService.PlayerStatus.PLAYING, ps.status);
            assertNull(ps.xFadePlayer);
            // Full volume 1.0 on the new player shows the fade-in finished.
            assertEquals(1.0f, shadowOf(ps.activePlayer).getLeftVolume(), 0.001);
        }

        // For pause and waiting updates, index and position are 0; the expected ids are 111 and
        // 110.
        update(PAUSE_TRACK, false, 0, 0);
        assertEquals(111, playingId());
        MediaPlayer pause = ps.activePlayer;
        update(PAUSE_TRACK, false, 0, 0);        // already playing: kept
        assertSame(pause, ps.activePlayer);
        update(WAITING_TRACK, false, 0, 0);
        assertEquals(110, playingId());

        // Item 2 lasts 3000 ms, so position 5000 lies past its end.
        update(PLAYLIST, true, 2, 5000);         // past the track's end: nothing plays
        assertEquals(-1, playingId());
        assertNull(ps.activePlayer);

        update(PLAYLIST, true, 0, 0);
        // The first track also lasts 3000 ms; 9000 is past it.
        update(PLAYLIST, true, 0, 9000);         // a seek past the end: standby
        assertEquals(-1, playingId());
        assertNull(ps.activePlayer);

        update(PLAYLIST, true, 0, 0);
        MediaPlayer again = ps.activePlayer;
        update(PLAYLIST, false, 0, 0);           // the guide paused: stop
        assertEquals(-1, playingId());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(again).getState());
        update(PLAYLIST, true, 0, 0);
        update(PLAYLIST, true, 7, 0);            // no such track: stop
        assertEquals(-1, playingId());
    }

    @Test
    public void audienceNextLocksTheChosenTrack() {
        update(PLAYLIST, true, 1, 0);
        ps.playNextFromAudienceButton();         // item 2 offers no "next"
        assertEquals(102, playingId());
        // Next moves from the first item to the second (102); while it plays, later guide updates
        // for a playlist item or the pause track don't replace it.
        update(PLAYLIST, true, 0, 0);
        ps.playNextFromAudienceButton();
        assertEquals(102, playingId());
        update(PLAYLIST, true, 0, 0);            // the guide's updates wait while it plays
        update(PAUSE_TRACK, false, 0, 0);
        assertEquals(102, playingId());
    }

    @Test
    public void aSecondNextPassesTheLockOfTheFirst() {
        // With Next enabled on the second item, a second press from it reaches 103.
        ps.playlist.getItems().get(1).setNextButtonEnabled(true);
        update(PLAYLIST, true, 0, 0);
        ps.playNextFromAudienceButton();
        assertEquals(102, playingId());
        ps.playNextFromAudienceButton();         // item 2 now locked, but Next ignores locks
        assertEquals(103, playingId());
    }

    @Test
    public void aRestartedGuideIsFollowedFromItsFirstNumber() {
        // The first update carries 41; after the reset the next carries 1, lower than 41, yet the
        // service follows it.
        seq = 40;
        update(PLAYLIST, true, 1, 0);
        assertEquals(102, playingId());
        seq = 0;                                 // the guide's app started again: it numbers from 1
        update(PLAYLIST, true, 0, 0);
        assertEquals(101, playingId());
    }

    @Test
    public void initWithoutAPlaylistKeepsThePreviousOne() {
        // A null playlist leaves the ids 111 and 101 resolvable as before.
        ps.init("demo", null, "", false);
        update(PAUSE_TRACK, false, 0, 0);
        assertEquals(111, playingId());
        update(PLAYLIST, true, 0, 0);
        assertEquals(101, playingId());
    }

    @Test
    public void beaconUpdatesAfterDestroyStartNothing() {
        // A Feed stands in for the beacon receiver; its push after destroy must start no player.
        MultiReceiverRulesTest.Feed beacons = new MultiReceiverRulesTest.Feed();
        ps.setBeaconsSignalReceiver(beacons);
        ps.destroy();
        beacons.push(1);
        assertEquals(-1, playingId());
        assertNull(ps.activePlayer);
    }
}
