/*
 * Robolectric tests of the three playlist modes over MQTT, each built on its own MqRig. The guide
 * test presses controller buttons and reads the resulting status updates from both the remote
 * broker and the app's own local broker, checking that both copies carry the same rising sequence
 * number, then checks the screen through row background colour and cell text. The audience test
 * publishes updates as the guide and watches shadowed media players, the next slider, lock-task
 * pinning and the close popup. The monitoring test checks the top panel and that launching the
 * project again swaps the app's remote client.
 */
package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static lt.allevel.android.rp.player.Pairing.text;
import static lt.allevel.android.rp.player.MqRig.await;
import static lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lt.allevel.android.rp.player.ui.ControllerActivity;
import lt.allevel.android.rp.player.ui.MonitorActivity;
import lt.allevel.android.rp.player.ui.PlayerActivity;
import lt.allevel.android.rp.remoteplayerlib.comm.PlaylistMode;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

/** Jobs 8, 9 and 10: the guide's, the audience's and the monitoring phone over MQTT. */
@RunWith(RobolectricTestRunner.class)
public class GuideAudienceTest {
    private final MqRig rig = new MqRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void guideScreenSendsEachPressToBothBrokers() throws Exception {
        // Subscribes a test client on the remote broker to the demo commands topic; the returned
        // list is what press and await read updates from.
        List<PlayerStatusUpdate> remote = rig.listen(rig.client(rig.startRemoteBroker()), "RP/demo/commands");
        ControllerActivity ctl = rig.enterMode("demo", PlaylistMode.GUIDE, ControllerActivity.class).get();

        // The local broker: Moquette on 1883, announced over DNS-SD.
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName("RemotePlayer MQTT");
        key.setServiceType("_mqtt._tcp");
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        // The registration for this name and type must carry port 1883, the port the app's
        // embedded broker is reached on below.
        assertEquals(1883, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key)).getPort());
        List<PlayerStatusUpdate> local = rig.listen(rig.client(1883), "RP/demo/commands");
        // Any update at index 0 or later will do; its arrival shows the app is already publishing
        // to the local broker.
        await(local, 0, u -> true); // the app's own client has reached its broker

        assertEquals("Demo channel", text(ctl, R.id.channelValueText));
        assertEquals("Demo tour", text(ctl, R.id.plNameText));
        assertEquals("2024-05-14 10:30:00", text(ctl, R.id.plLastModText));
        ViewGroup rows = ctl.findViewById(R.id.plListPanel);
        // Three item rows; column 1 holds the title and column 4 the duration in mm:ss.
        assertEquals(3, rows.getChildCount());
        assertEquals("The old town", cell(rows, 1, 1));
        assertEquals("00:03", cell(rows, 1, 4));

        // Each press returns the new sequence number, which the next press must exceed.
        int seq = press(ctl, R.id.playButton, remote, local, 0, u -> u.source == PLAYLIST && u.plPlaying && u.plTrackIndex == 0);
        // highlighted returns the row painted in colorPrimary, or -1 while none is.
        waitUntil(() -> highlighted(ctl, rows) == 0);
        // Only the playing row shows elapsed time and the separator; other rows leave column 3
        // empty.
        assertTrue(cell(rows, 0, 2).matches("\\d\\d:\\d\\d"));
        assertEquals(" / ", cell(rows, 0, 3));
        assertEquals("", cell(rows, 1, 3));
        // While playing, the play button is hidden; it reappears after the pause below.
        assertFalse(shown(ctl.findViewById(R.id.playButton)));

        seq = press(ctl, R.id.nextButton, remote, local, seq, u -> u.plPlaying && u.plTrackIndex == 1);
        waitUntil(() -> highlighted(ctl, rows) == 1);
        seq = press(ctl, R.id.undoButton, remote, local, seq, u -> u.plPlaying && u.plTrackIndex == 0);
        waitUntil(() -> highlighted(ctl, rows) == 0);
        seq = press(ctl, R.id.pauseButton, remote, local, seq, u -> u.source == PLAYLIST && !u.plPlaying);
        waitUntil(() -> shown(ctl.findViewById(R.id.playButton)));
        press(ctl, R.id.srcPauseBtn, remote, local, seq, u -> u.source == PAUSE_TRACK);

        // Closing the app's service ends its broker, its announcement and its remote client.
        rig.service.onDestroy();
        rig.service = null;
        assertNull(nsd.getRegistrationListener(key));
        // Only the test's listener client stays on the remote broker once the app's client has
        // disconnected.
        waitUntil(() -> clientIds(rig.brokers.get(0)).size() == 1);
        waitUntil(() -> {
            // A successful connect means the local broker still listens, so the wait goes on; a
            // refused connect ends it.
            try (Socket s = new Socket("127.0.0.1", 1883)) {
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    @Test
    public void audiencePlaysWhatTheGuideSends() throws Exception {
        MqttClient guide = rig.client(rig.startRemoteBroker());
        PlayerActivity player = rig.enterMode("demo", PlaylistMode.AUDIENCE, PlayerActivity.class).get();
        waitUntil(() -> "Demo tour".equals(text(player, R.id.titleView)));

        rig.publishUntil(guide, "demo", WAITING_TRACK, false, 0, 0, () -> rig.playing("waiting.wav"));
        rig.publishUntil(guide, "demo", PLAYLIST, true, 0, 0, () -> rig.playing("track1.wav"));
        ShadowMediaPlayer track1 = rig.playing();
        // Exactly one started player shows the waiting track did not keep playing beside track1.
        assertEquals(1, rig.players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).count());
        // Publishing 2000 here must bring track1 exactly to 2000 ms.
        rig.publishUntil(guide, "demo", PLAYLIST, true, 0, 2000, () -> track1.getCurrentPositionRaw() == 2000);
        rig.publishUntil(guide, "demo", PAUSE_TRACK, false, 0, 0, () -> rig.playing("pause.wav"));
        // Switching to the pause track ends the previous player rather than leaving it paused.
        assertEquals(ShadowMediaPlayer.State.END, track1.getState());
        // A playlist update with playing false leaves no player playing.
        rig.publishUntil(guide, "demo", PLAYLIST, false, 0, 0, () -> rig.playing() == null);

        // Item 1 offers "next" once past 500 ms; a full slide plays item 2.
        View nextPanel = player.findViewById(R.id.audienceNextPanel);
        // 1000 is beyond the 500 ms mark, which is why the panel is awaited next.
        rig.publishUntil(guide, "demo", PLAYLIST, true, 0, 1000, () -> rig.playing("track1.wav"));
        waitUntil(() -> shown(nextPanel));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // lay out
        slide(player.findViewById(R.id.audienceNextSlider));
        waitUntil(() -> rig.playing("track2.wav"));
        // The panel hides again once item 2 plays.
        assertFalse(shown(nextPanel));

        // Lock pins the screen; five taps on the exit button unlock it and unpin it.
        player.findViewById(R.id.playerLockButton).performClick();
        assertTrue(shadowOf(player).isLockTask());
        assertFalse(shown(player.findViewById(R.id.playerCloseButton)));
        for (int i = 0; i < 5; i++) {
            player.findViewById(R.id.allowExitButton).performClick();
        }
        assertTrue(shown(player.findViewById(R.id.playerCloseButton)));
        assertFalse(shown(player.findViewById(R.id.allowExitButton)));
        assertFalse(shadowOf(player).isLockTask());

        // Close asks first; "no" keeps the player.
        player.findViewById(R.id.playerCloseButton).performClick();
        // The confirmation is the latest popup the application shadow recorded.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.noButton).performClick();
        assertFalse(popup.isShowing());
        assertFalse(player.isFinishing());
    }

    @Test
    public void monitorShowsTheTopPanelAndPlaysAlong() throws Exception {
        MqttClient guide = rig.client(rig.startRemoteBroker());
        MonitorActivity monitor = rig.enterMode("second", PlaylistMode.MONITORING, MonitorActivity.class).get();
        waitUntil(() -> "Second channel".equals(text(monitor, R.id.channelValueText)));
        rig.publishUntil(guide, "second", PLAYLIST, true, 0, 0, () -> rig.playing("intro.wav"));

        // The project launched again: its new remote client replaces the old one.
        Set<String> before = clientIds(rig.brokers.get(0));
        // Loading the same playlist again runs the project launch a second time.
        rig.service.loadPlaylist("second");
        waitUntil(() -> {
            Set<String> now = clientIds(rig.brokers.get(0));
            // Two clients, the guide's and one id not seen before, show that the old app client
            // left and a new one joined.
            return now.size() == 2 && now.contains(guide.getClientId()) && !before.containsAll(now);
        });
    }

    private static Set<String> clientIds(Server broker) {
        // Ids of every client currently connected to the given Moquette broker.
        return broker.listConnectedClients().stream().map(ClientDescriptor::getClientID).collect(Collectors.toSet());
    }

    /** Presses a button; the update it sends reaches both brokers with the same, higher number. */
    private static int press(ControllerActivity ctl, int id, List<PlayerStatusUpdate> remote,
                             List<PlayerStatusUpdate> local, int lastSeq, Predicate<PlayerStatusUpdate> expected) {
        // Sizes are taken before the click so that each await looks only at updates that arrive
        // after it.
        int r = remote.size();
        int l = local.size();
        ctl.findViewById(id).performClick();
        PlayerStatusUpdate viaRemote = await(remote, r, expected);
        PlayerStatusUpdate viaLocal = await(local, l, expected);
        // The same update must reach both brokers, so their sequence numbers match.
        assertEquals(viaRemote.seqNum, viaLocal.seqNum);
        assertTrue(viaRemote.seqNum > lastSeq);
        return viaRemote.seqNum;
    }

    private static int highlighted(ControllerActivity ctl, ViewGroup rows) {
        TypedValue primary = new TypedValue();
        // colorPrimary is resolved from the activity theme, and a row counts as highlighted only
        // when its background is a ColorDrawable of exactly that colour.
        ctl.getTheme().resolveAttribute(androidx.constraintlayout.widget.R.attr.colorPrimary, primary, true);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) rows.getChildAt(i).getBackground()).getColor() == primary.data) {
                return i;
            }
        }
        return -1;
    }

    private static String cell(ViewGroup rows, int row, int col) {
        // Row children are expected to be ViewGroups whose columns are TextViews; anything else
        // throws ClassCastException.
        return ((TextView) ((ViewGroup) rows.getChildAt(row)).getChildAt(col)).getText().toString();
    }

    /** Drags the slider's thumb from the left end to the right end, as a finger does. */
    private static void slide(Slider s) {
        float y = s.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp; the down at x = 1 grabs the left end and the move
        // to width - 1 reaches the right end.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, s.getWidth() - 1, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, s.getWidth() - 1, y, 0));
    }
}
