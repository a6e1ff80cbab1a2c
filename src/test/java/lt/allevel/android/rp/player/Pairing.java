package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.lang.reflect.Method;

import lt.allevel.android.rp.player.ui.QRCodeScanner;

/** Pairing a channel as a user does: "+", the scanner's decoded channel id, then a mode button. */
public final class Pairing {

    private Pairing() {
    }

    /** Presses "+" on the project list and returns the QR scanner that it shows. */
    public static QRCodeScanner openScanner(MainActivity main) {
        waitUntil(() -> shown(main.findViewById(R.id.createNewButton)));
        main.findViewById(R.id.createNewButton).performClick();
        waitUntil(() -> shown(main.findViewById(R.id.qrCodeScannerFragment)));
        assertFalse(shown(main.findViewById(R.id.projectListFragment)));
        return (QRCodeScanner) main.getSupportFragmentManager().findFragmentById(R.id.qrCodeScannerFragment);
    }

    /**
     * Hands the decoded channel id on as the camera callback does (the camera and ML Kit are the phone's),
     * sees the progress bar while the lookup runs, and waits for its answer.
     */
    public static void lookUp(QRCodeScanner scanner, String channelUrlId) {
        try {
            Method m = QRCodeScanner.class.getDeclaredMethod("pairWithChannel", String.class);
            m.setAccessible(true);
            m.invoke(scanner, channelUrlId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        View progress = scanner.requireView().findViewById(R.id.pairProgressBar);
        assertTrue(shown(progress));
        waitUntil(() -> !shown(progress));
    }

    /** Pairs the channel, presses the mode button and waits for the language panel or the next screen. */
    public static void pairAs(MainActivity main, String channelUrlId, int modeButtonId) {
        registerMedia(channelUrlId);
        lookUp(openScanner(main), channelUrlId);
        main.findViewById(modeButtonId).performClick();
        LinearLayout langs = main.findViewById(R.id.langSelectPanel);
        waitUntil(() -> langs.getChildCount() > 0 || main.isFinishing());
    }

    /** The next screen MainActivity starts (the permission prompt it started first is passed over). */
    public static Intent nextScreen(MainActivity main) {
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
