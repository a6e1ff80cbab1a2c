/*
 * Covers how playlist loads behave. A server error during launch shows Retry even when a cached
 * playlist exists, and a retry while offline opens the player from that cache. A load posts
 * statuses in a fixed order, skips files whose etag matches and reports 404, error and offline
 * separately. A legacy top-level playlist.json is moved under its channel, and projects.json keeps
 * a single entry per channel across reloads. Because SERVER is shared and static, every test that
 * makes it fail or stop restores it in a finally block.
 */
package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.player.ui.PlayerActivity;
import lt.allevel.android.rp.remoteplayerlib.comm.model.FeedRecorder;
import lt.allevel.android.rp.remoteplayerlib.comm.model.LocalProjectsList;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlaylistLoadStatus;
import lt.allevel.android.rp.remoteplayerlib.comm.model.ProjectsLoadProgressListener;
import lt.allevel.android.rp.remoteplayerlib.comm.model.SessionClient;

/** Job 6 and the rules of loading a playlist and keeping projects.json that jobs 1 to 6 rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

    /**
     * The demo feed the load tests expect: five counted files but only three progress posts before
     * LOADED. The whole list is compared, so both order and count matter.
     */
    private static final List<String> DEMO_LOAD = Arrays.asList("LOADING", "0/5 0 of 5 files loaded.",
            "1/5 1 of 5 files loaded.", "2/5 2 of 5 files loaded.", "LOADED");

    @Test
    public void serverErrorShowsRetryEvenWithACacheWhileOfflineTheRetryLoadsTheCache() throws Exception {
        Projects.save("second");
        Projects.cache("second");
        MainActivity main = startMain().get();
        RecyclerView list = Projects.list(main, 1);
        // The launch must fail and offer Retry even though a cache exists.
        SERVER.setFailing(true);
        try {
            Projects.row(list, 0, R.id.launchButton).performClick();
            waitUntil(() -> shown(main.findViewById(R.id.progressRetryBtn)));
            assertEquals("Failed to load playlist data.", Pairing.text(main, R.id.loadProgressText));
        } finally {
            // Restored even when an assertion fails, so later tests get a working server.
            SERVER.setFailing(false);
        }
        // Offline, the retry falls back to the cache and MainActivity finishes after starting
        // PlayerActivity.
        SERVER.stop();
        try {
            main.findViewById(R.id.progressRetryBtn).performClick();
            waitUntil(main::isFinishing);
        } finally {
            SERVER.start();
        }
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Second tour", service(main).getSessionClient().getPlaylist().getName());
    }

    /** Each load's posts, once the load ends in the given status. */
    private static List<String> load(PlaybackService service, List<String> posts, String channel, String end) {
        // The list is FeedRecorder's own list, cleared in place so it holds only this load's
        // posts.
        posts.clear();
        service.loadPlaylist(channel);
        waitUntil(() -> posts.contains(end));
        return posts;
    }

    @Test
    public void loadsSkipUnchangedFilesCountProgressAndTell404FromErrorsAndOffline() throws Exception {
        PlaybackService service = Projects.bound();
        SessionClient client = service.getSessionClient();
        // Waiting for the local projects list first keeps startup posts out of the recorded feed.
        waitUntil(() -> client.getStatus() == PlaylistLoadStatus.LOCAL_PROJECTS_LOADED);
        List<String> posts = FeedRecorder.record(client);

        // Progress is posted before each item; the waiting and pause tracks count in the total.
        assertEquals(DEMO_LOAD, load(service, posts, "demo", "LOADED"));

        // A file whose etag file matches is not downloaded again; one with another etag is.
        File kept = new File(filesDir(), "demo/media/track1.wav");
        File stale = new File(filesDir(), "demo/subtitles/track2_lt.srt");
        // A known timestamp shows whether the load rewrote each file.
        kept.setLastModified(1000);
        stale.setLastModified(1000);
        // Putting a different value in the etag file marks the subtitle file as stale, so the load
        // must download it again.
        Projects.write(new File(filesDir(), "demo/subtitles/track2_lt"), "0123");
        load(service, posts, "demo", "LOADED");
        assertEquals(1000, kept.lastModified());
        assertNotEquals(1000, stale.lastModified());
        // After the reload, the etag file holds the value the server sent.
        assertEquals("e810da58a81d61c290761381b9362551", read(new File(filesDir(), "demo/subtitles/track2_lt")));

        // An unknown channel answers 404, which is reported as NO_PLAYLIST, not as an error.
        assertEquals(Arrays.asList("LOADING", "NO_PLAYLIST"), load(service, posts, "nosuch", "NO_PLAYLIST"));
        SERVER.stop();
        try {
            // Offline with no cached playlist is an error too.
            assertEquals(Arrays.asList("LOADING", "LOAD_ERROR"), load(service, posts, "second", "LOAD_ERROR"));
        } finally {
            SERVER.start();
        }
    }

    private static List<String> channels(LocalProjectsList list) {
        // Lists the channel id of each stored playlist, in stored order, so order and duplicates
        // are both visible.
        return list.getPlaylists().stream().map(p -> p.getActiveChannel().getUrlId()).collect(Collectors.toList());
    }

    @Test
    public void projectsJsonMigratesTheLegacyPlaylistAndKeepsOneEntryPerChannel() throws Exception {
        // Recreates the older layout: the playlist at the top level and media under PROJECT.
        // Binding the service must move both under demo/.
        Projects.write(new File(filesDir(), "playlist.json"), Projects.served("demo"));
        Projects.write(new File(filesDir(), "PROJECT/media/old.wav"), "old");
        PlaybackService service = Projects.bound();
        SessionClient client = service.getSessionClient();
        waitUntil(() -> client.getStatus() == PlaylistLoadStatus.LOCAL_PROJECTS_LOADED);
        assertFalse(new File(filesDir(), "playlist.json").exists());
        assertEquals(Projects.served("demo"), read(new File(filesDir(), "demo/playlist.json")));
        assertEquals("old", read(new File(filesDir(), "demo/PROJECT/media/old.wav")));
        assertEquals(Arrays.asList("demo"), channels(client.getLocalProjectsList()));

        service.loadPlaylist("second");
        waitUntil(() -> client.getStatus() == PlaylistLoadStatus.LOADED);
        // Serving version 4 for demo checks that a reload replaces demo's entry instead of adding
        // one. Closing the resource restores the served playlist.
        try (AutoCloseable newer = Projects.serve("demo", Projects.served("demo").replaceFirst("\"version\":\\s*3", "\"version\": 4"))) {
            service.loadPlaylist("demo");
            waitUntil(() -> client.getStatus() == PlaylistLoadStatus.LOADED && client.getPlaylist().getVersion() == 4);
        }

        // projects.json read back as the next start reads it: the same playlists, in place.
        SessionClient next = new SessionClient(service);
        next.init();
        AtomicReference<LocalProjectsList> saved = new AtomicReference<>();
        next.loadLocalProjectsList(new ProjectsLoadProgressListener() {
            public void onProjectsListLoaded(LocalProjectsList list) {
                saved.set(list);
            }
            public void onProjectsListLoadError(Throwable err) {
                throw new AssertionError(err);
            }
        });
        waitUntil(() -> saved.get() != null);
        next.destroy();
        // Demo keeps its first position after the update, and second follows it.
        assertEquals(Arrays.asList("demo", "second"), channels(saved.get()));
        Playlist demo = saved.get().getPlaylists().get(0);
        ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
        // Comparing the JSON of the whole playlist also checks the updated version 4.
        assertEquals(mapper.writeValueAsString(client.getPlaylist()), mapper.writeValueAsString(demo));
        assertEquals(LocalDateTime.of(2024, 5, 14, 10, 30), demo.getLastModified());
        // Fields from the served data, such as the date and the third item's duration, survive
        // being saved and read back.
        assertEquals(3000L, (long) demo.getItems().get(2).getMediaFile().getMediaInfo().getMediaDuration());
    }
}
