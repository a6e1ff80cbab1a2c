/*
 * Drives the saved-projects list under Robolectric. Each test writes projects.json with
 * Projects.save before the screen starts, clicks a row's button, then uses waitUntil to wait for
 * the screen, the adapter or the files under filesDir to change. Results are checked on screen and
 * as substrings of the saved projects.json text. The launch tests go on through PlaybackService:
 * one wraps its load listener to hold the load, and another hands InitActivity's launch intent to
 * a MainActivity it builds itself. Server answers change only inside try-with-resources blocks,
 * which restore each playlist under DATA when they close.
 */
package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.player.ui.InitActivity;
import lt.allevel.android.rp.player.ui.PlayerActivity;
import lt.allevel.android.rp.remoteplayerlib.comm.PlaylistMode;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlLoadProgressListener;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlaylistLoadStatus;

/** Jobs 2, 3, 4 and 18: the saved projects' launch, delete and refresh buttons, and InitActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {

    /**
     * Returns the raw text, so tests check substrings and never parse it; the exact spacing the
     * app writes matters to them.
     */
    private static String projectsJson() {
        return read(new File(filesDir(), "projects.json"));
    }

    @Test
    public void launchLoadsTheProjectWithProgressAndGoesToTheLanguageStep() {
        Projects.save("demo");
        MainActivity main = startMain().get();
        // Projects.list returns only once the list is shown with exactly one row, so the row
        // lookups below find a laid-out view holder.
        RecyclerView list = Projects.list(main, 1);
        assertEquals("v3", ((TextView) Projects.row(list, 0, R.id.playlistVersion)).getText().toString());

        // Holds the load once the playlist is fetched, so that the loading screen can be seen.
        PlaybackService service = service(main);
        CountDownLatch proceed = new CountDownLatch(1);
        // Keeps the app's own listener so the wrapper can forward every callback to it; without
        // that the screen would never hear of the load.
        PlLoadProgressListener app = service.loadListener;
        service.loadListener = new PlLoadProgressListener() {
            public void onPlaylistLoaded(Playlist playlist, PlaylistMode mode) {
                // Forwards before blocking, so the app has already handled the loaded playlist
                // while this thread waits.
                app.onPlaylistLoaded(playlist, mode);
                try {
                    // Blocks the thread reporting the load until the test counts down, keeping the
                    // progress panel up; if 20 seconds pass, await returns false and the load goes
                    // on.
                    proceed.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Fails the thread that reports the load rather than letting an interrupt pass
                    // unnoticed.
                    throw new AssertionError(e);
                }
            }
            public void onPlaylistLoadError(Throwable err) {
                app.onPlaylistLoadError(err);
            }
            public void onPlDataLoaded() {
                app.onPlDataLoaded();
            }
            public void onPlDataLoadError(Throwable err) {
                app.onPlDataLoadError(err);
            }
        };
        Projects.row(list, 0, R.id.launchButton).performClick();

        // These checks run while the wrapper holds the load, so they see the loading screen in
        // place of the project list.
        waitUntil(() -> shown(main.findViewById(R.id.progressPanel)));
        assertTrue(shown(main.findViewById(R.id.progressBar)));
        assertFalse(shown(main.findViewById(R.id.projectListFragment)));
        // Releases the held load, and the app continues to the next step.
        proceed.countDown();

        waitUntil(() -> shown(main.findViewById(R.id.playerInitFragment)));
        // Checks the progress text as the finished load leaves it.
        assertEquals("2 of 5 files loaded.", Pairing.text(main, R.id.progressBarText));
        File dir = new File(filesDir(), "demo");
        for (String name : new String[] {"media/track3.wav", "media/waiting.wav", "media/pause.wav",
                "subtitles/track1_en.srt", "subtitles/track3_lt.srt"}) {
            // Each downloaded media and subtitle file must match the server's copy under DATA
            // exactly.
            assertEquals(read(new File(DATA, "demo/" + name)), read(new File(dir, name)));
        }
        // A file named like a media path without its extension holds that file's etag, as
        // Projects.cache also lays it out.
        assertEquals("aa643db3ea3bbd2d2d86ff54bda5c226", read(new File(dir, "media/track2")));
        assertEquals("39290af896ad213da58128f770a94d12", read(new File(dir, "subtitles/track3_lt")));
        // The fetched playlist is stored in the channel's folder, and the project list is
        // rewritten with it.
        assertTrue(read(new File(dir, "playlist.json")).contains("\"name\":\"Demo tour\""));
        assertTrue(projectsJson().contains("\"name\":\"Demo tour\""));
    }

    @Test
    public void deleteAsksAndYesRemovesTheProjectWhileNoKeepsIt() {
        Projects.save("demo", "second");
        MainActivity main = startMain().get();
        RecyclerView list = Projects.list(main, 2);

        Projects.row(list, 0, R.id.deleteButton).performClick();
        // answerPopup returns the popup it clicked, so this proves that answering No dismisses it.
        assertFalse(Projects.answerPopup(R.id.noButton).isShowing());
        waitUntil(() -> true);
        // No keeps both rows in the adapter and the project in the saved file.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(projectsJson().contains("\"Demo tour\""));

        Projects.row(list, 0, R.id.deleteButton).performClick();
        assertFalse(Projects.answerPopup(R.id.yesButton).isShowing());
        // the row goes at once, with the removal the list is told of
        assertEquals(1, list.getAdapter().getItemCount());
        // Waits for the list to show exactly one row; the adapter count was checked just before.
        Projects.list(main, 1);
        assertEquals("Second tour", ((TextView) Projects.row(list, 0, R.id.playlistName)).getText().toString());
        // Only the first project is gone from the file; the other is kept.
        assertFalse(projectsJson().contains("Demo tour"));
        assertTrue(projectsJson().contains("Second tour"));
    }

    @Test
    public void refreshRefetchesTheProjectAndDropsItOnceTheServerAnswers404() throws Exception {
        Projects.save("demo", "second");
        MainActivity main = startMain().get();
        RecyclerView list = Projects.list(main, 2);

        // Bumps the served version from 1 to 2. The regex allows whitespace after the colon, and
        // closing the handle restores the old file.
        try (AutoCloseable newer = Projects.serve("second", Projects.served("second").replaceFirst("\"version\":\\s*1", "\"version\": 2"))) {
            Projects.row(list, 1, R.id.refreshButton).performClick();
            // The refresh is asynchronous, so the test waits for the row's version text rather
            // than checking it at once.
            waitUntil(() -> "v2".equals(((TextView) Projects.row(list, 1, R.id.playlistVersion)).getText().toString()));
            // The served text has a space after the colon and the saved one has none, so the app
            // wrote its own serialization instead of copying the answer.
            assertTrue(projectsJson().contains("\"version\":2"));
        }
        // A null answer deletes the served playlist, so the server answers 404 for it.
        try (AutoCloseable gone = Projects.serve("second", null)) {
            Projects.row(list, 1, R.id.refreshButton).performClick();
            // Waits until the list is down to one row before reading the file.
            Projects.list(main, 1);
            assertFalse(projectsJson().contains("Second tour"));
            assertTrue(projectsJson().contains("Demo tour"));
        }
    }

    @Test
    public void initActivityListsTheProjectsAndLaunchOpensMainActivityLoadingIt() {
        Projects.save("demo", "second");
        // setup() runs the activity through create, start and resume, so its list can be filled.
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        RecyclerView list = Projects.list(init, 2);
        assertEquals("Second tour", ((TextView) Projects.row(list, 1, R.id.playlistName)).getText().toString());

        Projects.row(list, 1, R.id.launchButton).performClick();
        // Launch does not load in place: it starts MainActivity with an intent, which is taken
        // here and fed to a MainActivity built below.
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The load may end before MainActivity binds: then too the player opens once.
        PlaybackService service = Projects.bound();
        // Waits for the load to finish before MainActivity exists, the case the comment above
        // describes.
        waitUntil(() -> service.getSessionClient().getStatus() == PlaylistLoadStatus.LOADED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Grants the runtime permissions MainActivity asked for, so that it can go on past its
        // permission step.
        grantRequestedPermissions(main);
        // "second" has no translations and no mode.txt: AUDIENCE, so the player opens.
        waitUntil(() -> main.isFinishing());
        int players = 0;
        // Drains every started intent, so a second PlayerActivity start would be counted; intents
        // with no component are skipped.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            players += i.getComponent() != null && PlayerActivity.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, players);
        assertEquals("Second tour", service.getSessionClient().getPlaylist().getName());
        // The load also downloaded the project's media into its channel folder.
        assertTrue(new File(filesDir(), "second/media/intro.wav").isFile());
    }

    @Test
    public void initActivityShowsAGivenListAgainOnceAndUnbindsWhenDestroyed() throws Exception {
        Projects.save("demo", "second");
        // Keeps the controller so that the screen can be destroyed at the end.
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).setup();
        RecyclerView list = Projects.list(init.get(), 2);

        // A refresh on the main screen's list hands the whole list to InitActivity again.
        MainActivity main = startMain().get();
        try (AutoCloseable newer = Projects.serve("second", Projects.served("second").replaceFirst("\"version\":\\s*1", "\"version\": 2"))) {
            // The refresh is clicked on MainActivity's list, but the check that follows waits on
            // InitActivity's list.
            Projects.row(Projects.list(main, 2), 1, R.id.refreshButton).performClick();
            waitUntil(() -> "v2".equals(((TextView) Projects.row(list, 1, R.id.playlistVersion)).getText().toString()));
        }
        // Still two rows, so the list handed over again replaced the old rows instead of adding to
        // them.
        assertEquals(2, list.getAdapter().getItemCount());

        // Counts the connections already unbound, so only those released by the destroy are
        // compared.
        int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
        init.destroy();
        // the screen and its top panel (TopInfoFragment)
        assertEquals(unbound + 2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
