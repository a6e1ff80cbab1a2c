package lt.allevel.android.rp.remoteplayerlib.comm.player.srt;

import java.util.List;

/**
 * The timed lines of a subtitles file, in file order.
 */
public class SRTSub {
    private final List<SRTLine> timedLines;

    public SRTSub(List<SRTLine> timedLines) {
        this.timedLines = timedLines;
    }

    public List<SRTLine> getTimedLines() {
        return timedLines;
    }
}
