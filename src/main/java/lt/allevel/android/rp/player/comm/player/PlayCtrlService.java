/*
 * Keeps a playlist's playback state (track index, playing flag, source and elapsed position) and
 * broadcasts it as numbered status updates. init must run before play, pause, next and undo, which
 * return early while no playlist is set. init also starts a timer that sends an update each
 * second, and each control call that changes state sends one at once. Position comes from a
 * TrackPositionTracker, and updates go to an optional Sender and to a LiveData feed.
 */
package lt.allevel.android.rp.player.comm.player;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lt.allevel.android.rp.player.comm.sender.Sender;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlayItem;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public class PlayCtrlService {
    private static final String TAG = "PlayCtrlService";

    private Playlist playlist;
    private List<PlayItem> items;
    private Sender sender;

    /**
     * sendUpdate pre-increments this, so the first update carries 1.
     */
    private int lastSeqNum = 0;
    /**
     * Stays -1 until init sets it to 0.
     */
    private int trackIndex = -1;
    /**
     * Wall-clock millis taken whenever a track starts, so replaying the same index still gets a
     * new id.
     */
    private long trackPlayId = 0;
    /**
     * Position of the track that next() left while playing, so one undo() can return to that exact
     * spot. A next() while paused and every undo() clear it.
     */
    private Long plPrevTrackLastPosition = null;
    private boolean plPrevUndoPositioned = false;
    private TrackPositionTracker tpt = new TrackPositionTracker();

    private MutableLiveData<PlayerStatusUpdate> updatesFeed = new MutableLiveData<>();

    private Timer sendUpdateTimer;
    private TimerTask sendUpdateTask;

    private PlayerSource source = PlayerSource.WAITING_TRACK;
    private boolean playlistPlaying = false;

    public PlayCtrlService() {
        tpt.reset(0L);
    }

    public synchronized void init(Playlist playlist) {
        this.playlist = playlist;
        this.items = playlist.getItems();
        if (items == null || items.isEmpty()) {
            throw new IllegalStateException("Empty playlist");
        }
        // A new playlist starts paused on its first track at position 0.
        this.source = PlayerSource.WAITING_TRACK;
        this.playlistPlaying = false;

        if (playlist != null) {
            this.trackIndex = 0;
            this.trackPlayId = System.currentTimeMillis();
            Log.d(TAG, "Init ok, playlist: #" + playlist.getId() + " - " + playlist.getName());
        } else {
            this.trackIndex = -1;
            Log.d(TAG, "NO PLAYLIST");
        }
        tpt.reset(0L);

        // A cancelled timer and a scheduled task cannot be scheduled again, so each init makes new ones.
        if (sendUpdateTimer != null) {
            sendUpdateTimer.cancel();
        }
        sendUpdateTimer = new Timer();
        sendUpdateTask = new TimerTask() {
            @Override
            public void run() {
                sendUpdate();
            }
        };

        // Runs sendUpdate at once, then every 1000 ms on the timer thread, so listeners see the
        // position move without user actions.
        sendUpdateTimer.schedule(sendUpdateTask, 0, 1000);
    }

    public void destroy() {
        if (sendUpdateTimer != null)
            sendUpdateTimer.cancel();
    }

    public synchronized void changeSource(PlayerSource newSource) {
        if (newSource.equals(this.source))
            return;
        Log.d(TAG, "changeSource " + this.source + " -> " + newSource);
        // Leaving PLAYLIST pauses it so its position stops advancing; switching back does not
        // resume it, and only play does.
        if (this.source.equals(PlayerSource.PLAYLIST)) {
            pauseInt();
        }
        this.source = newSource;
        sendUpdate();
    }

    public synchronized void play() {
        Log.d(TAG, "play()");
        if (playlist == null) {
            return;
        }
        playInt();
        sendUpdate();
    }

    public synchronized void pause() {
        Log.d(TAG, "pause()");
        if (playlist == null) {
            return;
        }
        pauseInt();
        sendUpdate();
    }

    public synchronized void next() {
        Log.d(TAG, "next()");
        if (playlist == null) {
            return;
        }
        plPrevTrackLastPosition = playlistPlaying ? tpt.update() : null;
        // reset also stops the tracker, so the new track advances only if the tpt.play below runs.
        tpt.reset(0L);
        trackIndex++;
        // Past the last track it wraps and pauses: with 3 items, index 2 becomes 3, then 0.
        if (trackIndex >= items.size()) {
            trackIndex = 0;
            pauseInt();

        } else {
            if (playlistPlaying) {
                tpt.play();
            }
        }
        trackPlayId = System.currentTimeMillis();
        sendUpdate();
    }

    public synchronized void undo() {
        Log.d(TAG, "undo()");
        if (playlist == null) {
            return;
        }
        // A position remembered by next restores that track at that spot. Otherwise, more than
        // 1000 ms into the current track restarts it, and less goes to the previous track at 0.
        // Paused 1500 ms into track 2 restarts track 2; at 800 ms it goes to track 1.
        if (trackIndex > 0) {
            if (plPrevTrackLastPosition != null) { // we remember previous one
                trackIndex--;
                tpt.reset(plPrevTrackLastPosition);
            } else if (tpt.update() > 1000) { // jump to the beginning
                tpt.reset(0L);
            } else { // jump to the previous one, at its beginning
                trackIndex--;
                tpt.reset(0L);
            }
        } else { // no previous track
            pauseInt();
            tpt.reset(0L);
        }
        plPrevTrackLastPosition = null;
        // Each reset above stopped the tracker, so it restarts here if the playlist was playing;
        // the first-track branch leaves it stopped.
        if (playlistPlaying) {
            tpt.play();
        }
        trackPlayId = System.currentTimeMillis();
        sendUpdate();
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public LiveData<PlayerStatusUpdate> getUpdatesFeed() {
        return updatesFeed;
    }

    /**
     * Callers hold the lock; playing always takes the source over to PLAYLIST.
     */
    protected void playInt() {
        this.source = PlayerSource.PLAYLIST;
        tpt.play();
        playlistPlaying = true;
    }

    protected void pauseInt() {
        tpt.pause();
        playlistPlaying = false;
    }

    /**
     * Synchronized, as the timer thread and the user's actions both send, so each update is
     * numbered once and carries one consistent state.
     */
    protected synchronized void sendUpdate() {
        PlayerStatusUpdate update = new PlayerStatusUpdate(
                source,
                playlistPlaying,
                trackIndex,
                tpt.update(),
                trackPlayId,
                ++lastSeqNum);
        Log.d(TAG, "update: " + update);
        // Without a sender the update still reaches the LiveData feed.
        if (this.sender != null)
            this.sender.sendUpdate(update);
        this.updatesFeed.postValue(update);
    }
}
