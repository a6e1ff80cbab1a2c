package lt.allevel.android.rp.remoteplayerlib.comm.player.srt;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One timed block of a subtitles file. Ordered by start time only, so a search key needs no text.
 */
public class SRTLine implements Comparable<SRTLine> {
    private final int id;
    private final SRTTime time;
    private final List<String> textLines;
    private final Map<String, String> options;

    public SRTLine(int id, SRTTime time, List<String> textLines) {
        this(id, time, textLines, Collections.emptyMap());
    }

    /**
     * @param options Override tags taken out of the text, e.g. "fs" to "40" for {\fs40}.
     */
    public SRTLine(int id, SRTTime time, List<String> textLines, Map<String, String> options) {
        this.id = id;
        this.time = time;
        this.textLines = textLines;
        this.options = options;
    }

    public SRTTime getTime() {
        return time;
    }

    public List<String> getTextLines() {
        return textLines;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public int compareTo(SRTLine other) {
        return time.getStart().compareTo(other.time.getStart());
    }
}
