/*
 * PlayCtrlService's play, pause, next, undo and changeSource calls are driven on three-track and
 * two-track playlists. Each check reads the source, playing flag, track index, position and seqNum
 * of the PlayerStatusUpdate a call hands to the sender. Positions follow real elapsed time, so the
 * tests sleep to make them measurable. The service also sends updates from its timer thread. The
 * first test keeps only those sent on its own thread; the second keeps all of them, to wait for a
 * timer update after a second init.
 */
package lt.allevel.android.rp.player.comm.player;

import static lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lt.allevel.android.rp.remoteplayerlib.comm.model.PlayItem;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

/** PlayCtrlService's next, undo and source rules, as the guide's buttons drive them. */
@RunWith(RobolectricTestRunner.class)
public class PlayCtrlServiceRulesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a new controller; tearDown
     * destroys it.
     */
    private final PlayCtrlService ctrl = new PlayCtrlService();
    /** The updates each call sends at once (the once-a-second ones come from the timer's thread). */
    private final List<PlayerStatusUpdate> sent = new ArrayList<>();

    @After
    public void tearDown() {
        ctrl.destroy();
    }

    /**
     * This needs at least one kept update, or get throws IndexOutOfBoundsException.
     */
    private PlayerStatusUpdate last() {
        return sent.get(sent.size() - 1);
    }

    private void expect(PlayerSource source, boolean playing, int index) {
        assertEquals(source, last().source);
        assertEquals(playing, last().plPlaying);
        assertEquals(index, (int) last().plTrackIndex);
    }

    @Test
    public void nextUndoAndSourceRules() throws Exception {
        Thread me = Thread.currentThread();
        ctrl.setSender(u -> {
            // Only updates sent on the test's thread are kept, so timer updates can't become
            // last() between a call and its check.
            if (Thread.currentThread() == me) {
                sent.add(u);
            }
        });
        Playlist pl = new Playlist();
        pl.setItems(new ArrayList<>());
        // An empty item list makes init throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ctrl.init(pl));
        pl.setItems(Arrays.asList(new PlayItem(), new PlayItem(), new PlayItem()));
        ctrl.init(pl);

        ctrl.changeSource(WAITING_TRACK);        // already the source: nothing sent
        assertTrue(sent.isEmpty());
        ctrl.changeSource(PAUSE_TRACK);
        expect(PAUSE_TRACK, false, 0);
        ctrl.play();                             // play always means the playlist
        expect(PLAYLIST, true, 0);

        // Sleeping 300 ms puts track 0's position at 300 ms or more before next, so the undo below
        // can be told apart from a restart at 0.
        Thread.sleep(300);
        ctrl.next();
        expect(PLAYLIST, true, 1);
        assertTrue(last().plTrackPosition < 300);
        ctrl.undo();                             // back to where next left it
        expect(PLAYLIST, true, 0);
        assertTrue(last().plTrackPosition >= 300);

        ctrl.next();
        ctrl.next();
        ctrl.undo();
        expect(PLAYLIST, true, 1);
        // Sleeping 1100 ms takes the track past one second, the point at which undo restarts the
        // track instead of going back.
        Thread.sleep(1100);
        ctrl.undo();                             // over a second in: to the track's start
        expect(PLAYLIST, true, 1);
        assertTrue(last().plTrackPosition < 300);
        ctrl.undo();                             // just started: the previous track
        expect(PLAYLIST, true, 0);
        ctrl.undo();                             // no previous track: pause at the start
        expect(PLAYLIST, false, 0);
        assertEquals(0L, (long) last().plTrackPosition);

        ctrl.play();
        ctrl.next();
        ctrl.next();
        // The three calls go from track 0 to 1, to 2, and then past the end.
        ctrl.next();                             // past the last: first track, paused
        expect(PLAYLIST, false, 0);
        ctrl.play();
        ctrl.changeSource(WAITING_TRACK);        // leaving the playlist pauses it
        expect(WAITING_TRACK, false, 0);

        ctrl.play();
        Thread.sleep(300);
        ctrl.next();
        ctrl.pause();
        // Traced: next goes from track 0 to 1, pause stops it, and next moves to 2 while paused;
        // undo then lands on track 1 at position 0, still paused.
        ctrl.next();                             // left paused: no spot to return to
        ctrl.undo();
        expect(PLAYLIST, false, 1);
        assertEquals(0L, (long) last().plTrackPosition);

        // seqNum must rise strictly across every kept update, whichever call sent it.
        for (int i = 1; i < sent.size(); i++) {
            assertTrue(sent.get(i).seqNum > sent.get(i - 1).seqNum);
        }
    }

    @Test
    public void aPlaylistLoadedAgainRestartsTheUpdates() throws Exception {
        // The timer thread adds to this list while the test reads it, so it must be thread-safe.
        List<PlayerStatusUpdate> all = new CopyOnWriteArrayList<>();
        ctrl.setSender(all::add);
        Playlist pl = new Playlist();
        pl.setItems(Arrays.asList(new PlayItem(), new PlayItem()));
        ctrl.init(pl);
        ctrl.play();
        ctrl.next();
        // Only updates after this count are searched, so an update sent before the second init
        // can't satisfy the wait.
        int before = all.size();
        ctrl.init(pl);
        long end = System.currentTimeMillis() + 10000;
        // The search is for the reset state, WAITING_TRACK at index 0, with a poll every 20 ms for
        // up to 10 s.
        while (all.stream().skip(before).noneMatch(u -> u.source == WAITING_TRACK && u.plTrackIndex == 0)) {
            assertTrue("no update after the second init", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
