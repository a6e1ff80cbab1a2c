package lt.allevel.android.rp.remoteplayerlib.comm.player;

import android.app.Service;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import lt.allevel.android.rp.remoteplayerlib.comm.model.FileContent;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlayItem;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlayItemContent;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlayItemTranslation;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.player.srt.SrtStreamer;
import lt.allevel.android.rp.remoteplayerlib.comm.player.srt.SubtitleStatusUpdate;
import lt.allevel.android.rp.remoteplayerlib.comm.receiver.Receiver;

import org.acra.ACRA;

/**
 * Plays one channel's playlist with MediaPlayer, following updates from receivers. At most two
 * players exist: the active one and an outgoing one being faded out. State is guarded by this
 * instance's lock, which the crossfade timer, status timer and completion listener also take.
 */
public class PlayerService {

    private static final String TAG = "PlayerService";

    /** Undefined position marker */
    public static final long POSITION_UNDEFINED = -1;

    /** Player volume */
    public static final float VOLUME = 1.0f;

    /**
     * Crossfade step counts; xfadeTracks picks one from the fade length.
     */
    public static final int XFADE_STEPS_EXTRALONG = 64;
    public static final int XFADE_STEPS_LONG = 32;
    public static final int XFADE_STEPS_MEDIUM = 16;
    public static final int XFADE_STEPS_SHORT = 8;
    public static final int XFADE_STEPS_EXTRASHORT = 4;

    /**
     * Allowed drift in ms between the player and an update before seeking. A playlist's own sync
     * limit replaces it in init().
     */
    public static final int SYNC_LIMIT_DEFAULT = 1000;

    /**
     * Status of internal audio player engine
     */
    public enum PlayerStatus {
        STOPPED,        // idle
        PLAYING,        // single player is set
        PLAYING_XFADE,  // two players set up, xfade timer is running
        DESTROYED       // service destroyed
    }

    /** Parent service */
    protected final Service service;

    /** Channel that service is handling */
    protected String channelUrl;
    /** Selected translation code (xx) for playlist */
    protected String selectedLanguageCode;
    /** If set, right-to-left formatting is applied */
    protected boolean languageIsRtl;

    /** Currently loaded playlist */
    protected Playlist playlist;
    /** Play items of current playlist */
    protected List<PlayItem> tracks = Collections.emptyList();
    /** Filter duplicate updates */
    protected int lastSeqNum = 0;

    /** Beacons signal stream receiver */
    protected Receiver beaconsSignalReceiver;

    /** Base receiver */
    protected Receiver receiver;

    /** Current active track */
    protected PlayItem activeTrack = null;

    /** Locked track (because of manually changed track to keep) */
    protected PlayItem lockedActiveTrack = null;

    /** Currently active audio player */
    protected MediaPlayer activePlayer = null;
    /** Currently active SRT stream helper **/
    protected SrtStreamer activeSrtStreamer = null;

    /** Secondary fading player */
    protected MediaPlayer xFadePlayer = null;
    /** Crossfade total duration */
    protected long xFadeDuration = 0;
    /** Crossfade timer */
    protected Timer xFadeTimer = null;
    /** Crossfade steps counter */
    protected int xFadeCounter = 0;

    /** How many ms is acceptable offset */
    protected int syncLimit = SYNC_LIMIT_DEFAULT;

    /** Is service busy processing updates */
    protected boolean busy = false;
    /** Current status */
    protected PlayerStatus status = null;

    /** Subtitle updates */
    protected MutableLiveData<SubtitleStatusUpdate> subtitleUpdatesFeed = new MutableLiveData<>();
    /** Player status updates */
    protected MutableLiveData<PlayerStatusUpdate> playerStatusUpdatesFeed = new MutableLiveData<>();

    /** Status update consumer */
    protected Consumer<PlayerStatusUpdate> updatesConsumer;

    /** Status update consumer */
    protected Consumer<PlayerStatusUpdate> beaconsSignalUpdatesConsumer;

    /** Status update consumer */
    protected Consumer<PlayerStatusUpdate> playerStatusConsumer;

    /** Player status update timer */
    protected Timer playerStatusUpdateTimer;

    /** Flags if error was reported to ACRA service already - prevents flooding the server */
    private boolean acraErrorSent = false;

    public PlayerService(@NonNull Service service) {
        this.service = service;
    }

    /**
     * Initialize service.
     *
     * @param channelUrl Channel URL to use
     * @param playlist Initial playlist
     * @param selectedLanguageCode Selected translation code
     * @param languageIsRtl If right-to-left formatting is applied for the language
     */
    public synchronized void init(String channelUrl,
                                  Playlist playlist,
                                  String selectedLanguageCode,
                                  boolean languageIsRtl) {

        Log.d(TAG, "Service start()");

        this.channelUrl = channelUrl;
        // A null playlist leaves the previous playlist, tracks and sync limit in place.
        if (playlist != null) {
            this.playlist = playlist;
            this.tracks = playlist.getItems();
            if (playlist.getSyncLimit() != null) {
                this.syncLimit = playlist.getSyncLimit();
            }
        }
        this.status = PlayerStatus.STOPPED;
        this.activeTrack = null;
        this.lockedActiveTrack = null;
        this.selectedLanguageCode = selectedLanguageCode;
        this.languageIsRtl = languageIsRtl;
    }

    public synchronized void setReceiver(Receiver receiver) {
        this.receiver = receiver;
        // Updates from this receiver never bypass a locked track.
        updatesConsumer = update -> processUpdate(update, false);
        receiver.subscribe(updatesConsumer);
    }

    public synchronized void setBeaconsSignalReceiver(Receiver receiver) {
        this.beaconsSignalReceiver = receiver;
        // Beacon updates never bypass a locked track either.
        beaconsSignalUpdatesConsumer = update -> processUpdate(update, false);
        receiver.subscribe(beaconsSignalUpdatesConsumer);
    }

    /**
     * Stops the service.
     */
    public void destroy() {

        synchronized (this) {
            Log.d(TAG, "stop() called.");

            try {
                // Unsubscribe
                if (null != updatesConsumer) {
                    // The receiver is unsubscribed first so no new update starts a player while
                    // the rest is torn down.
                    receiver.unsubscribe(updatesConsumer);
                    updatesConsumer = null;
                }
                if (null != beaconsSignalUpdatesConsumer) {
                    beaconsSignalReceiver.unsubscribe(beaconsSignalUpdatesConsumer);
                    beaconsSignalUpdatesConsumer = null;
                }

                // Stop status update timer
                if (null != playerStatusUpdateTimer) {
                    playerStatusUpdateTimer.purge();
                    playerStatusUpdateTimer.cancel();
                    playerStatusUpdateTimer = null;
                }

                // Cancel subtitles
                if (null != activeSrtStreamer) {
                    activeSrtStreamer.release();
                    activeSrtStreamer = null;
                }

                // Stop crossfade timer
                if (null != xFadeTimer) {
                    xFadeTimer.cancel();
                    xFadeTimer = null;
                }

                // Cancel players
                synchronized (this) {
                    // Status is set before the players are released. A pending crossfade tick then
                    // sees a status other than PLAYING_XFADE and returns without touching the
                    // released players.
                    status = PlayerStatus.DESTROYED;
                    if (null != activePlayer) {
                        releasePlayer(activePlayer);
                        activePlayer = null;
                    }
                    if (null != xFadePlayer) {
                        releasePlayer(xFadePlayer);
                        xFadePlayer = null;
                    }
                }
            }
            catch (Throwable ex) {
                Log.e(TAG, "Failed to release players: " + ex.getMessage(), ex);
            }

            Log.d(TAG, "Service stopped.");
        }
    }

    /**
     * Processes the incoming message with update for playlist
     *
     * @param update Update message.
     * @param bypass If set, all locks on internal update handling are ignored. Used when updating
     *               from audience channel.
     */
    protected void processUpdate(PlayerStatusUpdate update, boolean bypass) {

        Log.d(TAG, "Received update: " + update);

        try {
            // Validate update
            if (null != update.seqNum) {
                // Subtraction is used instead of a direct comparison so ordering survives int
                // overflow: after Integer.MAX_VALUE, Integer.MIN_VALUE gives a difference of 1 and
                // is accepted. Equal numbers are dropped as duplicates. Since lastSeqNum starts at
                // 0, a first update numbered 0 or below is dropped. A sender numbers its updates
                // from 1, so a 1 after other numbers starts a restarted sender's sequence. Updates
                // with no seqNum skip this check.
                if (update.seqNum - lastSeqNum > 0 || (update.seqNum == 1 && lastSeqNum != 1)) {
                    lastSeqNum = update.seqNum;
                }
                else {
                    Log.w(TAG, "Discarding message - old seqNum: " + update.seqNum + " vs " + lastSeqNum);
                    return;
                }
            }

            // Check if currently there's a locked track
            if (!bypass
                    && null != lockedActiveTrack
                    && null != activeTrack
                    && lockedActiveTrack.getId().equals(activeTrack.getId())
                    && (status.equals(PlayerStatus.PLAYING) || status.equals(PlayerStatus.PLAYING_XFADE))) {
                // Every update but a bypass one is dropped while a locked track plays.
                return;
            }

            // Update current playlist or state
            switch (update.source) {
                case PAUSE_TRACK:
                    // Pause and waiting tracks never lock or seek. POSITION_UNDEFINED plays them from
                    // the start and leaves a running one where it is.
                    changeTracksIfNeeded(playlist.getPauseTrack(), POSITION_UNDEFINED, false);
                    break;
                case WAITING_TRACK:
                    changeTracksIfNeeded(playlist.getWaitingTrack(), POSITION_UNDEFINED, false);
                    break;
                case PLAYLIST:
                    // A non-playing update or an index outside the track list means stop.
                    if (update.plPlaying
                            && update.plTrackIndex >= 0
                            && update.plTrackIndex < tracks.size()) {
                        changeTracksIfNeeded(tracks.get(update.plTrackIndex), update.plTrackPosition, bypass);
                    }
                    else {
                        changeTracksIfNeeded(null, POSITION_UNDEFINED, false);
                    }
                    break;
                default:
                    throw new RuntimeException("Unknown source: " + update.source);
            }
        }
        catch (Throwable ex) {
            // Only the first failure per instance is reported to ACRA. Every failure is still
            // rethrown to the caller.
            if (!acraErrorSent) {
                ACRA.getErrorReporter().handleSilentException(ex);
                acraErrorSent = true;
            }
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Checks if tracks need to be changed according to supplied track status.
     *
     * @param item Item.
     * @param position Position.
     * @param bypass If set, all locks on tracks switching are ignored.
     */
    protected synchronized void changeTracksIfNeeded(PlayItem item, long position, boolean bypass) {

        Log.i(TAG, "Sync limit: " + syncLimit);

        // Ignore updates when idling
        if (null == item) {
            if (null == activeTrack) {
                // A stop request while idle has nothing to stop.
                return;
            }
            // If there's no track - ensure that current track is stopped
            xfadeTracks(null, POSITION_UNDEFINED, false);
            return;
        }

        // Check if current player is active
        if (null == activeTrack
                || (null != activePlayer && !activePlayer.isPlaying())) {
            // If there's no active track; switch:
            // - Set up new track
            // - Overlap playback for couple of seconds, decrease active player volume and increase new one
            xfadeTracks(item, position, bypass);
            return;
        }

        // Are tracks the same?
        if (!item.getId().equals(activeTrack.getId())) {
            // Tracks differ; switch to the new one with crossfade
            xfadeTracks(item, position, bypass);
            return;
        }

        // If same - check if the sync after update is too distant (changed playback position in playlist)
        if (null != activePlayer
                && position != POSITION_UNDEFINED
                && Math.abs(position - activePlayer.getCurrentPosition()) > syncLimit) {
            Log.i(TAG, "Seeking player to new position");
            seekPlayer(position);
        }
    }

    /**
     * Creates second player and switches between old and new,
     * fading out the old one and fading in new one.
     *
     * @param newItem New item to change.
     * @param position Force stream to position.
     * @param bypass If set, lock on current track is ignored.
     */
    protected synchronized void xfadeTracks(PlayItem newItem, long position, boolean bypass) {

        Log.d(TAG, "XFade " + activeTrack + " -> " + newItem);

        // Release xfade player if set
        if (null != xFadePlayer) {
            releasePlayer(xFadePlayer);
            xFadePlayer = null;
        }
        if (null != xFadeTimer) {
            xFadeTimer.cancel();
            xFadeTimer.purge();
            xFadeTimer = null;
        }

        // Turn current player into xfader player
        xFadePlayer = activePlayer;

        // Stop status update timer
        if (null != playerStatusUpdateTimer) {
            playerStatusUpdateTimer.purge();
            playerStatusUpdateTimer.cancel();
            playerStatusUpdateTimer = null;
        }

        // Stop subtitles
        if (null != activeSrtStreamer) {
            activeSrtStreamer.release();
            activeSrtStreamer = null;
        }

        // If track is passed, create new player
        if (null != newItem) {
            // If the new track cannot start, the outgoing player is released as well, so playback
            // stops without a fade.
            if (!initializeActivePlayer(newItem, position)) {
                activePlayer = null;
                activeTrack = null;
                releasePlayer(xFadePlayer);
                xFadePlayer = null;
                status = PlayerStatus.STOPPED;
                return;
            }
            // The new player starts silent and the crossfade timer raises its volume. On the skip
            // path it is set straight to full volume.
            activePlayer.setVolume(0, 0);
            activePlayer.start();
        }
        else {
            activePlayer = null;
        }

        // Reset track and player for xfader
        Long newTrackXfadeTimeout;
        // A fade into a new track uses that track's fade-in, and stopping uses the outgoing
        // track's fade-out. With nothing playing there is nothing to fade.
        if (null != newItem) {
            newTrackXfadeTimeout = newItem.getFadeInMs();
        }
        else if (null != activeTrack) {
            newTrackXfadeTimeout = activeTrack.getFadeOutMs();
        }
        else {
            newTrackXfadeTimeout = 0L;
        }
        xFadeDuration = newTrackXfadeTimeout;
        activeTrack = newItem;
        // Only a bypass switch locks the new track. processUpdate then drops all but bypass updates
        // until that track stops playing or is replaced. Any other switch clears the lock.
        lockedActiveTrack = bypass ? newItem : null;

        // Create timer for volume fading
        xFadeCounter = 0;
        status = PlayerStatus.PLAYING_XFADE;

        // Calculate xfade steps count
        int xfadeStepsCount = XFADE_STEPS_EXTRASHORT;
        if (xFadeDuration > 1800) {
            xfadeStepsCount = XFADE_STEPS_SHORT;
        }
        if (xFadeDuration > 3400) {
            xfadeStepsCount = XFADE_STEPS_MEDIUM;
        }
        if (xFadeDuration > 6800) {
            xfadeStepsCount = XFADE_STEPS_LONG;
        }
        if (xFadeDuration > 12900) {
            xfadeStepsCount = XFADE_STEPS_EXTRALONG;
        }
        // For example, a 3000 ms fade uses 8 steps of 375 ms each. A zero fade gives 0, so it
        // always takes the skip branch.
        long xfadeEachTaskWaitMs = xFadeDuration / xfadeStepsCount;

        // Skip xfade timer if each step would be too short.
        if (xfadeEachTaskWaitMs < 200) {
            releasePlayer(xFadePlayer);
            xFadePlayer = null;
            if (null != activePlayer) {
                activePlayer.setVolume(VOLUME, VOLUME);
            }
            status = PlayerStatus.PLAYING;
            Log.i(TAG, "Skipping xFade because of small timeout: " + xFadeDuration);
            return;
        }

        // Start xfader (initial volume is already set)
        final int xfadeStepsFinal = xfadeStepsCount;
        // The first tick runs at once (delay 0). The counter reaches the step count on the tick at
        // (steps - 1) × interval, so a 3000 ms fade with 8 steps of 375 ms finishes after 2625 ms.
        xFadeTimer = new Timer("X-Fade timer");
        xFadeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (PlayerService.this) {
                    try {
                        // Ignore timer if xfade was stopped
                        if (!PlayerStatus.PLAYING_XFADE.equals(status)) {
                            return;
                        }

                        // Increment counter and set new volumes
                        xFadeCounter++;

                        // Is xfade finished (out of time/steps)?
                        if (xFadeCounter >= xfadeStepsFinal) {

                            // Release second player
                            if (null != xFadePlayer) {
                                releasePlayer(xFadePlayer);
                                xFadePlayer = null;
                            }
                            if (null != activePlayer) {
                                activePlayer.setVolume(VOLUME, VOLUME);
                            }
                            status = PlayerStatus.PLAYING;
                            xFadeCounter = 0;
                            xFadeTimer.cancel();
                            xFadeTimer.purge();
                            xFadeTimer = null;

                            Log.d(TAG, "XFade finished");
                        }
                        else {
                            // Set new volumes on each player
                            float volumeForActivePlayer = VOLUME * ((float) xFadeCounter / xfadeStepsFinal);
                            if (volumeForActivePlayer > VOLUME) {
                                volumeForActivePlayer = VOLUME;
                            }
                            float volumeForXFadePlayer = VOLUME - volumeForActivePlayer;
                            if (null != activePlayer) {
                                if (activePlayer.isPlaying()) {
                                    activePlayer.setVolume(volumeForActivePlayer, volumeForActivePlayer);
                                }
                            }
                            if (null != xFadePlayer) {
                                if (xFadePlayer.isPlaying()) {
                                    xFadePlayer.setVolume(volumeForXFadePlayer, volumeForXFadePlayer);
                                }
                            }
                        }
                    }
                    catch (Throwable ex) {
                        Log.e(TAG, "Failed to xfade: " + ex.getMessage(), ex);
                        // Forcing the counter to the step count makes the next tick take the
                        // finishing branch. That branch releases the outgoing player and sets the
                        // active one to full volume.
                        xFadeCounter = xfadeStepsFinal;
                    }
                }
            }
        }, 0, xfadeEachTaskWaitMs);
    }

    /**
     * Loads initial player with audio and sets up the initial audio status handling.
     *
     * @param audioTrack Audio track.
     * @param position Immediately force stream to position.
     * @return true on successful player start-up, false if player is ended due to invalid setup.
     */
    protected synchronized boolean initializeActivePlayer(PlayItem audioTrack, long position) {

        // Initialize active player
        final FileContent trackMediaContent = resolveAudioContent(audioTrack);
        // Media files live under the app files directory as filesDir/channelUrl/storePath.
        File audioFile = new File(service.getFilesDir(), channelUrl + "/" + trackMediaContent.getStorePath());

        activePlayer = MediaPlayer.create(service, Uri.fromFile(audioFile));
        if (null == activePlayer) {
            throw new RuntimeException("Cannot open audio track #" + audioTrack.getId());
        }
        // Positions up to syncLimit start from the beginning instead of seeking, and so do
        // undefined (-1) positions. With a limit of 1000, 800 plays from 0 and 2500 seeks. A
        // position at or past the clip length plays nothing and clears the track state.
        if (position > syncLimit) {
            if (position >= activePlayer.getDuration()) {
                Log.w(TAG, "Cannot start playing: seek() > duration -> going to standby");
                releasePlayer(activePlayer);
                activePlayer = null;
                activeTrack = null;
                lockedActiveTrack = null;
                return false;
            }
            else {
                activePlayer.seekTo((int)position);
            }
        }
        activePlayer.setVolume(VOLUME, VOLUME);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        activePlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Register finisher
        activePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(@NonNull MediaPlayer mp) {
                Log.d(TAG, "Clip ended.");
                synchronized (PlayerService.this) {

                    // Stop player
                    releasePlayer(mp);

                    // Remove current player if it's this one
                    if (mp == activePlayer) {

                        Log.d(TAG, "Cleaning up active player...");

                        status = PlayerStatus.STOPPED;
                        activePlayer = null;
                        PlayItem finishedTrack = activeTrack;
                        activeTrack = null;
                        lockedActiveTrack = null;

                        // Observers are told that playback stopped, with the source taken from the
                        // finished track.
                        postPlayerStatusUpdate(new PlayerStatusUpdate(
                                getSourceForTrack(finishedTrack),
                                false,
                                -1,
                                POSITION_UNDEFINED,
                                0L,
                                0));

                        // Remove position update timer and cancel subtitle streamer
                        if (null != playerStatusUpdateTimer) {
                            playerStatusUpdateTimer.purge();
                            playerStatusUpdateTimer.cancel();
                            playerStatusUpdateTimer = null;
                        }
                        if (null != activeSrtStreamer) {
                            activeSrtStreamer.release();
                            activeSrtStreamer = null;
                        }
                    }
                }
            }
        });

        // Stop subtitle streamer
        if (null != activeSrtStreamer) {
            activeSrtStreamer.release();
            activeSrtStreamer = null;
        }

        // Set player position change timer
        if (null != playerStatusUpdateTimer) {
            playerStatusUpdateTimer.purge();
            playerStatusUpdateTimer.cancel();
            playerStatusUpdateTimer = null;
        }
        // Every 500 ms (the first after 500 ms) the position is read under the lock, then posted
        // and handed to the consumer outside it. While nothing plays the position stays -1, so the
        // subtitles are left unchanged.
        playerStatusUpdateTimer = new Timer("Player status update timer");
        playerStatusUpdateTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {

                        PlayerStatusUpdate update = null;
                        long position = POSITION_UNDEFINED;
                        try {
                            synchronized (PlayerService.this) {

                                if (null != activePlayer
                                        && null != activeTrack
                                        && activePlayer.isPlaying()) {

                                    position = activePlayer.getCurrentPosition();
                                    // indexOf gives -1 for a track that is not among the playlist
                                    // items.
                                    int plTrackIndex = playlist.getItems().indexOf(activeTrack);
                                    update = new PlayerStatusUpdate(
                                            PlayerSource.PLAYLIST,
                                            activePlayer.isPlaying(),
                                            plTrackIndex,
                                            position,
                                            0L,
                                            activeTrack.getSeqNum());

                                }
                            }

                            if (null != update) {
                                postPlayerStatusUpdate(update);
                                if (null != playerStatusConsumer) {
                                    playerStatusConsumer.accept(update);
                                }
                            }

                            // Also update the subtitles streamer
                            if (null != activeSrtStreamer && position >= 0L) {
                                activeSrtStreamer.updateSubtitles(position);
                            }
                        }
                        catch (Throwable ex) {
                            Log.e(TAG, "Failed update player stats: " + ex.getMessage(), ex);
                        }
                    }
                },
                500,
                500
        );

        // Start srt streamer if needed
        final FileContent trackSubtitlesContent = resolveSubtitlesContent(audioTrack);
        if (null != trackSubtitlesContent) {
            File subtitlesFile = new File(service.getFilesDir(), channelUrl + "/" + trackSubtitlesContent.getStorePath());
            activeSrtStreamer = new SrtStreamer(
                    subtitlesFile,
                    languageIsRtl,
                    new SrtStreamer.OnSubtitleChangeListener() {
                        @Override
                        public void subtitleChanged(List<String> subtitles, boolean rightToLeft, Map<String, String> styles) {
                            // The value is posted rather than set, so it can come from any thread,
                            // such as the status timer's.
                            subtitleUpdatesFeed.postValue(new SubtitleStatusUpdate(subtitles, selectedLanguageCode, rightToLeft, styles));
                        }
            });
        }

        return true;
    }

    /**
     * Seek() the player or stop if position is over.
     *
     * @param position Position to seek to.
     */
    protected synchronized void seekPlayer(long position) {

        if (null == activePlayer) {
            return;
        }

        // A seek at or past the clip length is treated as the end of the track: the player, status
        // timer and subtitles are dropped.
        if (position >= activePlayer.getDuration()) {
            Log.w(TAG, "Cannot start playing: seek() > duration -> going to standby");
            releasePlayer(activePlayer);
            activePlayer = null;
            activeTrack = null;
            if (null != playerStatusUpdateTimer) {
                playerStatusUpdateTimer.purge();
                playerStatusUpdateTimer.cancel();
                playerStatusUpdateTimer = null;
            }
            if (null != activeSrtStreamer) {
                activeSrtStreamer.release();
                activeSrtStreamer = null;
            }
        }
        else {
            activePlayer.seekTo((int)position);
        }
    }

    /**
     * Stops/releases player.
     *
     * @param p Player.
     */
    protected synchronized void releasePlayer(MediaPlayer p) {
        // Null is ignored and failures are only logged, so callers can always carry on with their
        // cleanup.
        if (null == p) {
            return;
        }
        try {
            if (p.isPlaying()) {
                p.stop();
            }
            p.release();
            Log.d(TAG, "Player released.");
        }
        catch (Throwable ex) {
            Log.e(TAG, "Failed to release player: " + ex.getMessage(), ex);
        }
    }

    /**
     * Finds FileContent for the supplied track with respect to selected localization.
     *
     * @param item Play item to resolve.
     * @return Resolved FileContent or null if not found.
     */
    @Nullable
    public FileContent resolveAudioContent(@Nullable PlayItem item) {
        // The translation's own media file is preferred; without one, the item's file is used.
        if (null == item) {
            return null;
        }

        PlayItemContent content = resolveContent(item);
        if (null != content.getMediaFile()) {
            return content.getMediaFile();
        }

        return item.getMediaFile();
    }

    /**
     * Finds FileContent with subtitles for the supplied track with respect to selected localization.
     *
     * @param item Play item to resolve.
     * @return Resolved FileContent or null if not found.
     */
    @Nullable
    public FileContent resolveSubtitlesContent(@Nullable PlayItem item) {
        if (null == item) {
            return null;
        }

        // The item's subtitles file is the fallback and may be null, in which case no subtitle
        // streamer is started.
        PlayItemContent content = resolveContent(item);
        if (null != content.getSubtitlesFile()) {
            return content.getSubtitlesFile();
        }

        return item.getSubtitlesFile();
    }

    /**
     * Finds or gets content for play item with respect to selected localization.
     *
     * @param item Item to look translations for.
     * @return Found translation or original track.
     */
    @Nullable
    public PlayItemContent resolveContent(@Nullable PlayItem item) {

        if (null == item) {
            return null;
        }

        // A null or blank language code means no translation is looked up. Codes match
        // case-insensitively and the first match wins.
        if (null != selectedLanguageCode && selectedLanguageCode.trim().length() > 0) {

            Optional<PlayItemTranslation> translationOption =
                    item.getTranslations()
                            .stream()
                            .filter(t -> t.getLangCode().equalsIgnoreCase(selectedLanguageCode))
                            .findFirst();

            Log.d(TAG, "Found translation for " + selectedLanguageCode + " on #" + item.getId());

            if (translationOption.isPresent()) {
                return translationOption.get();
            }
            else {
                Log.d(TAG, "Unable to find translation for " + selectedLanguageCode + " on #" + item.getId());
            }
        }
        else {
            Log.d(TAG, "Ignoring translations - non translatable resource");
        }

        return item;
    }

    /**
     * Tracks are matched by id, with the pause track checked before the waiting track. Any other
     * track counts as PLAYLIST.
     */
    @Nullable
    protected PlayerSource getSourceForTrack(@Nullable PlayItem track) {
        if (null == track) {
            return null;
        }
        Long trackId = track.getId();
        // Is it pause track?
        if (null != playlist.getPauseTrack() && trackId.equals(playlist.getPauseTrack().getId())) {
            return PlayerSource.PAUSE_TRACK;
        }
        // Is it waiting track?
        if (null != playlist.getWaitingTrack() && trackId.equals(playlist.getWaitingTrack().getId())) {
            return PlayerSource.WAITING_TRACK;
        }
        return PlayerSource.PLAYLIST;
    }

    /**
     * Posts position update to feed.
     *
     * @param update Update to post.
     */
    protected void postPlayerStatusUpdate(PlayerStatusUpdate update) {
        if (null != playerStatusUpdatesFeed) {
            // postValue hands the value to the main thread. If several are posted before it runs,
            // observers see only the last.
            playerStatusUpdatesFeed.postValue(update);
        }
    }

    /**
     * Changes current track for the next one.
     */
    public synchronized void playNextFromAudienceButton() {

        // Only make local changes if allowed in current track
        if (null == activeTrack || !activeTrack.isNextButtonEnabled()) {
            return;
        }

        int plTrackIndex = playlist.getItems().indexOf(activeTrack);
        if (plTrackIndex < 0 || plTrackIndex >= playlist.getItems().size()) {
            return;
        }

        // At the last track the next index equals the item count, which processUpdate treats as
        // out of range and stops playback. Bypass locks the chosen track against receiver updates.
        // With no seqNum the sequence check is skipped, and position 0 starts the track from the
        // beginning.
        processUpdate(new PlayerStatusUpdate(
                PlayerSource.PLAYLIST,
                true,
                plTrackIndex + 1,
                0,
                plTrackIndex + 1,
                null),
                true);
    }

    public MutableLiveData<SubtitleStatusUpdate> getSubtitleUpdatesFeed() {
        return subtitleUpdatesFeed;
    }

    public MutableLiveData<PlayerStatusUpdate> getPlayerStatusUpdatesFeed() {
        return playerStatusUpdatesFeed;
    }

    public void setPlayerStatusConsumer(Consumer<PlayerStatusUpdate> playerStatusConsumer) {
        this.playerStatusConsumer = playerStatusConsumer;
    }


}
