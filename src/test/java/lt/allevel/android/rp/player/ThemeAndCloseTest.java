/*
 * Tests the top panel's theme switch and close button on MainActivity. The theme test compares the
 * resolved background colour before and after the switch recreates the screen, and checks the
 * stored preference. The close test answers the popup twice: No leaves everything running, while
 * Yes reaches System.exit, which a temporary SecurityManager turns into an exception.
 */
package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

import lt.allevel.android.rp.player.comm.PlaybackService;

/** Jobs 16 and 17: TopInfoFragment's theme switch and close button. */
@RunWith(RobolectricTestRunner.class)
public class ThemeAndCloseTest {

    private static int background(Activity screen) {
        TypedValue value = new TypedValue();
        // Resolving with resolveRefs true leaves the final colour int in data, so it can be
        // compared with a colour resource.
        screen.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    @Test
    public void themeSwitchStoresTheChoiceAndRecreatesTheScreenInTheOtherTheme() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity dark = controller.get();
        assertEquals(dark.getColor(R.color.rp_dark_background), background(dark));
        Switch themeSwitch = dark.findViewById(R.id.themeSelectorSwitch);
        // The screen starts dark, with the switch checked.
        assertTrue(themeSwitch.isChecked());

        int fragments = dark.getSupportFragmentManager().getFragments().size();
        themeSwitch.performClick();
        // Recreation replaces the activity the controller holds, so the test waits for a new
        // instance.
        waitUntil(() -> controller.get() != dark);
        // the old screen and each of its fragments let go of the service they bound
        assertEquals(fragments + 1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // The default passed is true, so reading false shows that the choice was actually stored.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("RP_THEME", Context.MODE_PRIVATE)
                .getBoolean("RP_THEME", true));
        MainActivity light = controller.get();
        assertEquals(light.getColor(R.color.rp_light_background), background(light));
        assertFalse(((Switch) light.findViewById(R.id.themeSelectorSwitch)).isChecked());
    }

    /** Thrown instead of ending the test run when the app calls System.exit. */
    private static final class ExitCalled extends SecurityException {
        /**
         * The status passed to System.exit, kept so the test can check that it is 0.
         */
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    @Test
    public void closeAsksAndNoClosesThePopupWhileYesStopsTheServiceAndExits() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.closeButton).performClick();
        // After No, the popup is dismissed, the screen is not finishing and no service has been
        // stopped.
        assertFalse(Projects.answerPopup(R.id.noButton).isShowing());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        main.findViewById(R.id.closeButton).performClick();
        SecurityManager before = System.getSecurityManager();
        // The manager allows every permission check, so that installing it and the rest of the run
        // are not refused, and it vetoes only exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here makes System.exit return abruptly into the test instead of ending
                // the JVM.
                throw new ExitCalled(status);
            }
        });
        try {
            Projects.answerPopup(R.id.yesButton);
            // Reached only if clicking Yes returns without calling System.exit.
            fail("System.exit was not called");
        } catch (ExitCalled exit) {
            assertEquals(0, exit.status);
        } finally {
            // Restores the earlier manager even when an assertion fails, so that later tests can
            // exit normally.
            System.setSecurityManager(before);
        }
        // These checks run after exit was intercepted, so finish and stopping PlaybackService
        // happened before System.exit.
        assertTrue(main.isFinishing());
        assertEquals(PlaybackService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
