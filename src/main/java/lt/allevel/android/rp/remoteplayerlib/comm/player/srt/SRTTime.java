package lt.allevel.android.rp.remoteplayerlib.comm.player.srt;

import java.time.LocalTime;

/**
 * Start and end of a timed line, the end exclusive.
 */
public class SRTTime {
    private final LocalTime start;
    private final LocalTime end;

    public SRTTime(LocalTime start, LocalTime end) {
        this.start = start;
        this.end = end;
    }

    public LocalTime getStart() {
        return start;
    }

    public LocalTime getEnd() {
        return end;
    }
}
