/*
 * Derives a track position in milliseconds from wall-clock time. While playing, each update adds
 * the time since the previous call, and play, pause and reset first settle that time, so none is
 * counted twice or while paused.
 */
package lt.allevel.android.rp.player.comm.player;

public class TrackPositionTracker {
    private long lastUpdatedAt = 0;
    private long lastUpdatedTrackPosition = 0;
    private boolean playing = false;

    public synchronized long reset(long trackPosition) {
        long now = System.currentTimeMillis();
        lastUpdatedTrackPosition = trackPosition;
        lastUpdatedAt = now;
        playing = false;
        return lastUpdatedTrackPosition;
    }

    public synchronized long play() {
        update();
        playing = true;
        return lastUpdatedTrackPosition;
    }

    public synchronized long pause() {
        update();
        playing = false;
        return lastUpdatedTrackPosition;
    }

    public synchronized long update() {
        long now = System.currentTimeMillis();
        if (playing) {
            // Example: playing at 5000 ms and updated 1200 ms later, the position becomes 6200.
            long forward = now - lastUpdatedAt;
            lastUpdatedTrackPosition += forward;
        }
        lastUpdatedAt = now;
        return lastUpdatedTrackPosition;
    }
}
