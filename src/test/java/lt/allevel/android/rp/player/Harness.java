/*
 * Copies stubs/data into a new temporary directory and starts a PlaylistServer on that copy, once
 * per JVM, when the class is first used. It then publishes the server's address in the rp.api.url
 * system property. Tests use startMain to build MainActivity, grant every permission it asked for,
 * and return once its PlaybackService is bound. waitUntil pumps the main looper while the app's
 * worker threads run. registerMedia gives ShadowMediaPlayer each WAV's real length, read from the
 * copy's headers.
 */
package lt.allevel.android.rp.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import lt.allevel.android.rp.player.comm.PlaybackService;
import playlistserver.PlaylistServer;

/**
 * Runs the app as its users do: the playlist server stand-in serves a copy of stubs/data, and
 * MainActivity is started with its permission prompt answered "allow".
 */
public final class Harness {
    /**
     * The copy the server serves from and registerMedia reads WAV headers from. It is shared by
     * every test in the JVM, so edits made to it are seen by both.
     */
    public static final File DATA;
    public static final PlaylistServer SERVER;

    static {
        try {
            // The static block finishes before any Harness method runs, so the server is up and
            // the property is set before startMain can start the app.
            DATA = Files.createTempDirectory("rp-data").toFile();
            Path from = new File("stubs/data").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                // Files.walk yields a directory before its contents, so each directory exists
                // before files are copied into it. The root itself resolves to DATA, which already
                // exists.
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path to = DATA.toPath().resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // The URL is read from the server only after start, so the property holds whatever
            // address the running server reports.
            SERVER = new PlaylistServer(DATA, 0);
            SERVER.start();
            System.setProperty("rp.api.url", SERVER.getApiUrl());
        } catch (IOException e) {
            // An exception here fails the class initializer. The first use throws
            // ExceptionInInitializerError, and later uses throw NoClassDefFoundError.
            throw new UncheckedIOException(e);
        }
    }

    private Harness() {
    }

    /** Starts MainActivity and answers its permission prompt as a user who allows everything. */
    public static ActivityController<MainActivity> startMain() {
        // setup() takes the activity through create, start and resume, which is where it makes its
        // permission request.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Precondition: MainActivity must have requested permissions during setup. Otherwise the
        // last request is null and grantRequestedPermissions fails.
        grantRequestedPermissions(controller.get());
        // The service reference is set asynchronously, so tests would see null without this wait.
        waitUntil(() -> service(controller.get()) != null);
        return controller;
    }

    public static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A zeroed int array reports every permission as PERMISSION_GRANTED, whose value is 0.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    public static PlaybackService service(MainActivity activity) {
        return activity.commService;
    }

    /** Runs the main looper until the condition holds; the app's worker threads run meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        // Fails after 20 seconds, measured from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Running the queued main-looper tasks first delivers callbacks that worker threads
            // posted, so the condition can see their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that becomes true on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    public static String read(File file) {
        return new String(readBytes(file), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * MediaPlayer is the phone's: gives its shadow the real length of each of the channel's WAV
     * files, at the path the app plays it from. Returns the data sources by file name.
     */
    public static Map<String, DataSource> registerMedia(String channel) {
        Map<String, DataSource> media = new HashMap<>();
        // Every file in the channel's media directory is treated as a WAV file. The directory must
        // exist, because listFiles returns null otherwise.
        for (File wav : new File(DATA, channel + "/media").listFiles()) {
            ByteBuffer header = ByteBuffer.wrap(readBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
            DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.fromFile(new File(filesDir(), channel + "/media/" + wav.getName())));
            ShadowMediaPlayer.addMediaInfo(source,
                    new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0));
            media.put(wav.getName(), source);
        }
        return media;
    }

    /**
     * Wraps IOException as an unchecked exception so callers, including lambdas, need no throws
     * clause.
     */
    private static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
