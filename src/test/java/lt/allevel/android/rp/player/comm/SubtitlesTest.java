/*
 * Subtitle handling is checked end to end and at the parser level under Robolectric. The first
 * test serves a copy of the demo project whose translation code is changed to a right-to-left one
 * and whose first line carries colour overrides. It pairs an audience phone, picks that language
 * and feeds a playlist update through the service's MQTT receiver. It then moves the main looper's
 * clock and watches the subtitle feed, the player screen and the guide's panel change. The other
 * tests write small SRT files with srt and drive SrtParser and SrtStreamer directly at chosen
 * positions. Their expected lists show that the streamer calls back only when the shown text
 * changes.
 */
package lt.allevel.android.rp.player.comm;

import static lt.allevel.android.rp.player.Harness.*;
import static lt.allevel.android.rp.player.Pairing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lt.allevel.android.rp.player.MainActivity;
import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.ui.ControllerActivity;
import lt.allevel.android.rp.player.ui.PlayerActivity;
import lt.allevel.android.rp.remoteplayerlib.comm.player.srt.InvalidSRTSubException;
import lt.allevel.android.rp.remoteplayerlib.comm.player.srt.SRTLine;
import lt.allevel.android.rp.remoteplayerlib.comm.player.srt.SrtParser;
import lt.allevel.android.rp.remoteplayerlib.comm.player.srt.SrtStreamer;
import lt.allevel.android.rp.remoteplayerlib.comm.player.srt.SubtitleStatusUpdate;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {

    /**
     * Job 15 (with job 7's right-to-left rule): an audience phone on a copy of "demo" whose translation is "he"
     * plays the track the guide's update names; by playback position the Hebrew subtitles show the first line
     * with its options (its colours given blue-green-red), nothing between the lines, then the second line.
     */
    @Test
    public void subtitlesOfTheChosenLanguageFollowThePlaybackPosition() throws IOException {
        // The copy must exist under DATA before the app starts, so that pairing with "demohe"
        // finds it.
        serveHebrewCopyOfDemo();
        MainActivity main = startMain().get();
        pairAs(main, "demohe", R.id.modeAudienceBtn);
        LinearLayout langs = main.findViewById(R.id.langSelectPanel);
        // The second child of the language panel is the renamed translation, shown under its own
        // name; clicking it opens the player screen, which is built from the intent nextScreen
        // takes from main.
        assertEquals("עברית", ((TextView) langs.getChildAt(1)).getText().toString());
        langs.getChildAt(1).performClick();
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, nextScreen(main)).setup().get();
        PlaybackService service = service(main);
        // The renamed code "he" is what makes the service treat the chosen language as
        // right-to-left.
        assertTrue(service.isSelectedLangRtl());

        // the guide's numbered update, as the remote MQTT client hands it on, once a second until it plays
        LiveData<SubtitleStatusUpdate> feed = service.getPlayerService().getSubtitleUpdatesFeed();
        // The counter sits in an array so the lambda can change it; it only counts polls made once
        // the receiver exists, because && stops at a null receiver. The first such poll checks 0 %
        // 100, sends seqNum 1, and the next sends 101, so every resend carries a larger number.
        int[] seqNum = {0};
        waitUntil(() -> {
            if (service.remoteMqReceiver != null && seqNum[0]++ % 100 == 0) {
                service.remoteMqReceiver.accept("{\"source\":\"PLAYLIST\",\"plPlaying\":true,\"plTrackIndex\":0,"
                        + "\"plTrackPosition\":0,\"plTrackPlayId\":1,\"seqNum\":" + seqNum[0] + "}");
            }
            // Polling ends once the feed holds an update with text, that is, once the first line
            // is showing.
            return feed.getValue() != null && feed.getValue().getText() != null;
        });
        assertEquals(Collections.singletonList("Sveiki"), feed.getValue().getText());
        // These options are the first line's override group; fs 40 is the 40 sp size checked
        // below.
        assertEquals(Map.of("fs", "40", "fc", "&H3080F0&", "bc", "&H102040&"), feed.getValue().getOptions());
        assertTrue(feed.getValue().isRtl());
        TextView subtitles = screen.findViewById(R.id.subtitlesView);
        assertEquals("Sveiki", subtitles.getText().toString().trim());
        // getTextSize is in pixels, and dividing by scaledDensity turns it back into sp.
        assertEquals(40f, subtitles.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertEquals(View.LAYOUT_DIRECTION_RTL, subtitles.getLayoutDirection());
        // The colours are read as blue, green, red: &H3080F0& becomes #F08030 for the text, and bc
        // &H102040& becomes #402010 for the root panel's background.
        assertEquals(Color.parseColor("#F08030"), subtitles.getCurrentTextColor());
        assertEquals(Color.parseColor("#402010"), ((ColorDrawable) screen.findViewById(R.id.rootPanel).getBackground()).getColor());
        // the guide's screen shows the line in its bottom panel, in the same colours
        TextView panel = Robolectric.buildActivity(ControllerActivity.class).setup().get().findViewById(R.id.subtitlesText);
        // This screen is built without an intent, and its panel turns visible once it observes the
        // current line.
        waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(Color.parseColor("#F08030"), panel.getCurrentTextColor());
        assertEquals(Color.parseColor("#402010"), ((ColorDrawable) panel.getBackground()).getColor());

        // idleFor moves the looper's clock, which stands for playback time here; waitUntil then
        // lets the feed catch up before the view is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // 1.5 s: between the lines
        waitUntil(() -> feed.getValue().getText() == null);
        assertEquals("", subtitles.getText().toString().trim());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // 2.5 s: the second line
        waitUntil(() -> feed.getValue().getText() != null);
        assertEquals(Collections.singletonList("1 takelis, antra eilute"), feed.getValue().getText());
        // The second line has no override group, so its options are empty and the view is back at
        // 34 sp.
        assertEquals(Collections.emptyMap(), feed.getValue().getOptions());
        assertEquals(34f, subtitles.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    /** Parsing rules: BOM and \r\n, override tags as options (several in a group), HTML kept, end exclusive; malformed files throw. */
    @Test
    public void parserTakesOutOverrideTagsKeepsHtmlAndRejectsMalformedFiles() throws IOException {
        // The file starts with a byte order mark, uses \r\n line ends and puts two override groups
        // on the last cue's line, so that both the stripping and the merging of groups are
        // exercised.
        File srt = srt("\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\n{\\an8\\fs40}<i>Top</i> line\r\n"
                + "second {\\fc&H00FFFF&}line\r\n\r\n2\r\n00:00:04,000 --> 00:00:05,000\r\n{\\bc&H000000&}{\\a5}Last\r\n");
        List<SRTLine> lines = new SrtParser().parse(srt).getTimedLines();
        assertEquals(2, lines.size());
        assertEquals(Arrays.asList("<i>Top</i> line", "second line"), lines.get(0).getTextLines());
        // Tags from both text lines of the first cue go into one map, and removing {\fc&H00FFFF&}
        // from "second {…}line" leaves "second line".
        assertEquals(Map.of("an", "8", "fs", "40", "fc", "&H00FFFF&"), lines.get(0).getOptions());
        assertEquals(LocalTime.of(0, 0, 2, 500_000_000), lines.get(0).getTime().getEnd());
        assertEquals(Collections.singletonList("Last"), lines.get(1).getTextLines());
        // As the expected maps show, each tag is split where its leading letters end: \a5 gives
        // "a" → "5", while \an8 gives "an" → "8".
        assertEquals(Map.of("bc", "&H000000&", "a", "5"), lines.get(1).getOptions());

        List<List<String>> shown = new ArrayList<>();
        // The callback records only the text list; null means nothing is shown.
        SrtStreamer streamer = new SrtStreamer(srt, false, (text, rtl, options) -> shown.add(text));
        // Traced: at 500 nothing is shown yet, so there is no call; at 1000 the first line shows;
        // at 2999 it gives null. At 3000 there is still nothing, so there is no call; 4999 shows
        // the last line, and 5000 gives null.
        for (long position : new long[] {500, 1000, 2999, 3000, 4999, 5000}) {
            streamer.updateSubtitles(position);
        }
        // 500: before the first line; 2999: past its end (2.5 s); 3000 between; 5000 at the exclusive end
        assertEquals(Arrays.asList(lines.get(0).getTextLines(), null, lines.get(1).getTextLines(), null), shown);

        // In order, the cases are a time without milliseconds, a cue number that isn't a number, a
        // cue with no text before the next, and a number with nothing after it.
        for (String malformed : new String[] {
                "1\n00:00:01 --> 00:00:02\nno milliseconds\n",
                "first\n00:00:01,000 --> 00:00:02,000\nno number\n",
                "1\n00:00:01,000 --> 00:00:02,000\n\n2\n00:00:03,000 --> 00:00:04,000\nno text above\n",
                "1\n"}) {
            File bad = srt(malformed);
            // The malformed text is the failure message, so a failing case names itself.
            assertThrows(malformed, InvalidSRTSubException.class, () -> new SrtStreamer(bad, false, null));
        }
    }

    /** Lines that start and end between whole seconds, one shorter than a second, show at their times. */
    @Test
    public void linesBetweenWholeSecondsShowAtTheirTimes() throws IOException {
        // The first cue lasts from 1.2 s to 1.8 s, so of the 500 ms ticks only 1500 falls inside
        // it. Traced: 1000 gives no call, 1500 shows Short, 2000 gives null, and 3000 gives no
        // call. 3500 shows Longer, 4000 changes nothing, and 4500 gives null because the end is
        // exclusive.
        File srt = srt("1\n00:00:01,200 --> 00:00:01,800\nShort\n\n2\n00:00:03,500 --> 00:00:04,500\nLonger\n");
        List<List<String>> shown = new ArrayList<>();
        SrtStreamer streamer = new SrtStreamer(srt, false, (text, rtl, options) -> shown.add(text));
        for (long position : new long[] {1000, 1500, 2000, 3000, 3500, 4000, 4500}) { // the player's 500 ms ticks
            streamer.updateSubtitles(position);
        }
        assertEquals(Arrays.asList(Collections.singletonList("Short"), null, Collections.singletonList("Longer"), null), shown);
    }

    private static File srt(String content) throws IOException {
        // createTempFile gives each call its own name inside the app's files directory.
        File file = File.createTempFile("subs", ".srt", filesDir());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Serves "demohe": demo with its translation "lt" named "he" (a right-to-left language), its first line coloured. */
    private static void serveHebrewCopyOfDemo() throws IOException {
        Path from = new File(DATA, "demo").toPath();
        Path to = new File(DATA, "demohe").toPath();
        // Files.walk lists each directory before its contents, so createDirectories runs before
        // any file is written into it.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // The relative path is resolved under demohe, so each file keeps its place in the
                // tree.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else if (p.endsWith("playlist.json")) {
                    // Every quoted "lt" in playlist.json becomes "he", and the urlId is changed so
                    // the copy names itself demohe.
                    Files.write(target, read(p.toFile()).replace("\"lt\"", "\"he\"")
                            .replace("\"urlId\": \"demo\"", "\"urlId\": \"demohe\"").getBytes(StandardCharsets.UTF_8));
                } else if (p.endsWith("track1_lt.srt")) {
                    // Each {\fs40} group gains text and background colours; only the first line
                    // has that group, which is why the second line's options stay empty.
                    Files.write(target, read(p.toFile()).replace("{\\fs40}", "{\\fs40\\fc&H3080F0&\\bc&H102040&}")
                            .getBytes(StandardCharsets.UTF_8));
                } else {
                    // REPLACE_EXISTING lets a copy left by an earlier run be overwritten.
                    Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
