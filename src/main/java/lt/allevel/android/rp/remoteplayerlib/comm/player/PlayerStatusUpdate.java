/*
 * Serializable snapshot of a player's state: its source, a playing flag, track index and position,
 * a track play id and a sequence number. All fields are public and boxed, so each can be null.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.player;

import java.io.Serializable;

public class PlayerStatusUpdate implements Serializable {

    private static final long serialVersionUID = 15485956465L;

    public PlayerSource source;
    public Boolean plPlaying;
    public Integer plTrackIndex;
    public Long plTrackPosition;
    public Long plTrackPlayId;
    public Integer seqNum;

    /**
     * Leaves every field null, so callers can fill it in one field at a time.
     */
    public PlayerStatusUpdate() {
    }

    /**
     * Autoboxes the primitive arguments, so only source and seqNum can end up null here.
     */
    public PlayerStatusUpdate(PlayerSource source, boolean plPlaying, int plTrackIndex, long plTrackPosition,
                              long plTrackPlayId, Integer seqNum) {
        this.source = source;
        this.plPlaying = plPlaying;
        this.plTrackIndex = plTrackIndex;
        this.plTrackPosition = plTrackPosition;
        this.plTrackPlayId = plTrackPlayId;
        this.seqNum = seqNum;
    }

    @Override
    public String toString() {
        return "PlayerStatusUpdate{" +
                "source=" + source +
                ", plPlaying=" + plPlaying +
                ", plTrackIndex=" + plTrackIndex +
                ", plTrackPosition=" + plTrackPosition +
                ", plTrackPlayId=" + plTrackPlayId +
                ", seqNum=" + seqNum +
                '}';
    }
}
