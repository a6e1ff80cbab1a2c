/*
 * Turns playback positions into subtitle changes. The constructor parses the SRT file once and
 * sorts its timed lines. updateSubtitles is then called with each new position and tells the
 * listener only when the active line differs from lastLine. release clears the shown text and
 * drops the lines, so any later updateSubtitles call fails inside and is only logged.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.player.srt;

import android.util.Log;

import java.io.File;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SrtStreamer {
    private static final String TAG = "SrtStreamer";

    private List<SRTLine> lines;
    private SRTLine lastLine = null;
    private final OnSubtitleChangeListener listener;
    private final boolean rtl;

    public SrtStreamer(File srtFile, boolean rtl, OnSubtitleChangeListener listener) {
        final SRTSub sub = new SrtParser().parse(srtFile);
        this.lines = new ArrayList<>(sub.getTimedLines());
        // The binary search in getLineForTime needs the list in the same natural SRTLine order
        // that this sort uses.
        Collections.sort(lines);
        this.listener = listener;
        this.rtl = rtl;
    }

    public void updateSubtitles(long positionMillis) {
        try {
            // Kept to the millisecond, e.g. 1999 ms gives 00:00:01.999. Values below zero or past
            // one day throw, and the error is only logged below.
            final SRTLine line = getLineForTime(LocalTime.ofNanoOfDay(positionMillis * 1_000_000));
            Log.d(TAG, "Checking for subtitle: " + LocalTime.ofNanoOfDay(positionMillis * 1_000_000));
            if (line == null) {
                // Sends the clear event only once when leaving a line, so later positions in the
                // same gap send nothing more.
                if (lastLine != null) {
                    lastLine = null;
                    if (listener != null) {
                        Log.d(TAG, "Subtitle changed: null");
                        listener.subtitleChanged(null, rtl, Collections.emptyMap());
                    }
                }
            } else {
                // Compares by reference, so one SRTLine object fires a single event while it stays
                // active.
                if ((lastLine == null) || (lastLine != line)) {
                    lastLine = line;
                    Log.d(TAG, "Subtitle changed: " + line.getTextLines());
                    if (listener != null) {
                        listener.subtitleChanged(line.getTextLines(), rtl, line.getOptions());
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to refresh subtitles: " + t.getMessage(), t);
        }
    }

    public void release() {
        try {
            if (listener != null) {
                // Clears with rtl false and empty options, whatever rtl value the stream was built
                // with.
                listener.subtitleChanged(null, false, Collections.emptyMap());
            }
            lines = null;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to release resources: " + t.getMessage(), t);
        }
    }

    private SRTLine getLineForTime(LocalTime time) {
        // Probe line with the query time as start, LocalTime.MAX as end and no text.
        final SRTLine reqLine = new SRTLine(0, new SRTTime(time, LocalTime.MAX), null);
        int lineIndex = Collections.binarySearch(lines, reqLine);

        if (lineIndex >= 0) {
            return checkRanges(time, lines.get(lineIndex));
        }

        // A miss returns -(insertion point) - 1, so this gives the element just before the
        // insertion point. Insertion point 3 returns -4, and 4 - 2 = 2. Insertion point 0 returns
        // -1, which leads to null.
        lineIndex = Math.abs(lineIndex) - 2;
        if (lineIndex >= 0) {
            return checkRanges(time, lines.get(lineIndex));
        }

        return null;
    }

    private SRTLine checkRanges(LocalTime time, SRTLine line) {
        // Start is inclusive and end exclusive: for a line from 00:00:01.000 to 00:00:03.000, time
        // 00:00:03.000 gives null.
        if (
                (
                        time.equals(line.getTime().getStart())
                                || time.isAfter(line.getTime().getStart())
                )
                        && time.isBefore(line.getTime().getEnd())
        ) {
            return line;
        } else {
            return null;
        }
    }

    public interface OnSubtitleChangeListener {
        void subtitleChanged(List<String> lines, boolean rtl, Map<String, String> options);
    }
}
