/*
 * Immutable serializable snapshot of playlist loading, holding a total count, a completed count
 * and a message; the public final fields are set once by the constructor.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

public class PlaylistLoadProgress implements Serializable {
    public final int all;
    public final int completed;
    public final String progressMessage;

    public PlaylistLoadProgress(int all, int completed, String progressMessage) {
        this.all = all;
        this.completed = completed;
        this.progressMessage = progressMessage;
    }
}
