/*
 * Runs the pairing flow through the Pairing helpers. The first test does a full pairing in
 * monitoring mode and checks what is stored. The second steps through the three lookup outcomes,
 * 404, server error and success, on one reused scanner. The third checks a scan on a device
 * without a camera. Every test starts its own MainActivity against the shared server.
 */
package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static lt.allevel.android.rp.player.Pairing.*;
import static org.junit.Assert.*;

import com.google.mlkit.common.MlKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import lt.allevel.android.rp.player.ui.MonitorActivity;
import lt.allevel.android.rp.player.ui.QRCodeScanner;
import lt.allevel.android.rp.remoteplayerlib.comm.PlaylistMode;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /** Job 5: "+", the scanned channel, a mode button: the channel is stored with its mode, loaded, and its screen opens. */
    @Test
    public void pairingAChannelStoresItsModeAndOpensTheModesScreen() {
        MainActivity main = startMain().get();
        // Second is looked up through the scanner's own pairing method, as the camera callback
        // would call it.
        lookUp(openScanner(main), "second");
        assertTrue(text(main, R.id.pairChannelText).startsWith("Ready to sync with the playlist \"Second tour\""));

        // The monitoring mode button stores the mode and starts the load.
        main.findViewById(R.id.modeMonitoringBtn).performClick();

        // "second" has no translations, so the language step is skipped
        assertEquals(MonitorActivity.class.getName(), nextScreen(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The chosen mode is kept as plain text in the channel's directory.
        assertEquals("MONITORING", read(new File(filesDir(), "second/mode.txt")));
        assertEquals(PlaylistMode.MONITORING, service(main).getPlayListMode());
        // A media file on disk shows the playlist's files were downloaded before the screen
        // opened.
        assertTrue(new File(filesDir(), "second/media/intro.wav").isFile());
        assertTrue(read(new File(filesDir(), "projects.json")).contains("\"urlId\":\"second\""));
    }

    /** The lookup's three outcomes: no playlist (404), a server error, a playlist found. */
    @Test
    public void lookupOffersModesOnlyForAChannelWithAPlaylist() {
        MainActivity main = startMain().get();
        QRCodeScanner scanner = openScanner(main);

        // An unknown channel makes the server answer 404.
        lookUp(scanner, "nosuchchannel");
        assertEquals("No playlist assigned to this channel. Assign a playlist in the Remote Manager application"
                + " and try again.", text(main, R.id.pairChannelText));
        assertRetryOnly(main);

        // Restored in finally, so a failed lookUp cannot leave the shared server failing.
        SERVER.setFailing(true);
        try {
            lookUp(scanner, "demo");
        } finally {
            SERVER.setFailing(false);
        }
        assertEquals("Unable to load the channel's data. Make sure your device is connected to the internet.",
                text(main, R.id.pairChannelText));
        assertRetryOnly(main);

        // The same scanner succeeds after two failures, so retrying needs no new scanner.
        lookUp(scanner, "demo");
        assertEquals("Ready to sync with the playlist \"Demo tour\". Before syncing, please choose the mode for"
                + " this device:", text(main, R.id.pairChannelText));
        // Once modes are offered, the Retry button and the progress bar are hidden.
        assertFalse(shown(main.findViewById(R.id.pairBtn)));
        assertFalse(shown(main.findViewById(R.id.pairProgressBar)));
        for (int id : new int[] {R.id.modeGuideBtn, R.id.modeAudienceBtn, R.id.modeMonitoringBtn}) {
            assertTrue(shown(main.findViewById(id)));
        }
        // nothing is stored before a mode is chosen
        assertFalse(new File(filesDir(), "demo/mode.txt").exists());
    }

    /** No back camera here: the scan does not start, and the scanner shows its scan button again. */
    @Test
    public void scanWithoutACameraGoesBackToTheScanButton() {
        MainActivity main = startMain().get();
        openScanner(main);
        // as ML Kit's init provider does on a phone
        MlKit.initialize(main.getApplicationContext());
        main.findViewById(R.id.scanBtn).performClick();
        // The viewfinder appears first, and the scan then falls back to the start panel.
        assertTrue(shown(main.findViewById(R.id.viewFinderPanel)));

        waitUntil(() -> shown(main.findViewById(R.id.startScanningPanel)));
        assertFalse(shown(main.findViewById(R.id.viewFinderPanel)));
    }

    /**
     * Checks the failure state: the panel shows a Retry button, no progress bar and none of the
     * three mode buttons.
     */
    private static void assertRetryOnly(MainActivity main) {
        assertTrue(shown(main.findViewById(R.id.pairChannelPanel)));
        assertTrue(shown(main.findViewById(R.id.pairBtn)));
        assertEquals("Retry", text(main, R.id.pairBtn));
        assertFalse(shown(main.findViewById(R.id.pairProgressBar)));
        for (int id : new int[] {R.id.modeGuideBtn, R.id.modeAudienceBtn, R.id.modeMonitoringBtn}) {
            assertFalse(shown(main.findViewById(id)));
        }
    }
}
