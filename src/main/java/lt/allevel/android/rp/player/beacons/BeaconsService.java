/*
 * Turns BLE beacon ranging into playlist playback commands. startBackgroundJob configures the
 * AltBeacon manager for continuous foreground-service scanning of one UUID region and registers a
 * notifier. Each ranging cycle publishes every seen beacon to a LiveData feed and an optional
 * consumer, then picks the nearest eligible beacon, found through keys that updatePlaylist built
 * from the playlist items, and sends a PlayerStatusUpdate through the inherited sendUpdate.
 * Triggered tracks, the last sent update and an untrigger flag persist between cycles, so later
 * cycles can skip repeats, enforce sequential order or send a stop when the beacon goes out of
 * range. Until updatePlaylist has filled the key maps, every beacon is skipped.
 */
package lt.allevel.android.rp.player.beacons;

import android.app.Notification;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.model.GuidanceBeaconsConfig;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlayItem;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.model.ProjectGuidance;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;
import lt.allevel.android.rp.remoteplayerlib.comm.receiver.Receiver;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.Settings;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.altbeacon.beacon.service.ArmaRssiFilter;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

public class BeaconsService extends Receiver {

    private static final String TAG = "BeaconsService";
    /**
     * Milliseconds after each startBackgroundJob call during which ranging results are ignored;
     * also used as the RSSI sample expiry.
     */
    private static final long STARTUP_DELAY = 3000;
    private static final int ONGOING_NOTIFICATION_ID = 4078 + 1;

    /**
     * Static, so sequence numbers rise across all instances; it is pre-incremented before each
     * sent update, so the first update carries 1.
     */
    private static int updatesSeqNum = 0;

    protected final PlaybackService service;
    /**
     * Reset on every startBackgroundJob call, even when scanning is already running, which
     * restarts the startup ignore window.
     */
    protected long startTime = 0;

    /**
     * Set when scanning is configured and cleared by stopBackgroundJob; it serves as the started
     * flag for isJobStarted and the guard in startBackgroundJob.
     */
    protected Region region;

    /**
     * Maps the packed id2/id3 key (see computeIdValue) to the play item it triggers; rebuilt by
     * updatePlaylist.
     */
    protected Map<Long, PlayItem> beaconMapping = new HashMap<>(64);
    /**
     * Same keys mapped to the item's index in the playlist, which is what status updates carry.
     */
    protected Map<Long, Integer> beaconTrackIdxMapping = new HashMap<>(64);

    protected Playlist pl;

    /**
     * Last update sent by the notifier; together with stopLastTrackOnBeaconLost it decides whether
     * a stop update is due.
     */
    protected PlayerStatusUpdate lastUpdate = null;
    protected boolean stopLastTrackOnBeaconLost = false;

    protected MutableLiveData<BeaconStatusUpdate> beaconStatusUpdateFeed = new MutableLiveData<>();
    /**
     * Sequence numbers of tracks triggered so far, kept sorted so last() is the highest;
     * updatePlaylist leaves it untouched.
     */
    protected SortedSet<Integer> triggeredTracks = new TreeSet<>();
    protected Consumer<BeaconStatusUpdate> beaconsRangingConsumer;


    public BeaconsService(PlaybackService service) {
        this.service = service;
    }

    public void startBackgroundJob(Notification n, Playlist pl) {
        try {
            startTime = System.currentTimeMillis();
            // Already scanning: only the startup timer is refreshed.
            if (region != null) {
                return;
            }

            ProjectGuidance pg = pl.getProject().getGuidance();
            // Without a non-blank beacon UUID nothing is configured and region stays null.
            if (pg == null || pg.getBeaconsConfig() == null || (pg.getBeaconsConfig().getBeaconUUID() == null)
                    || pg.getBeaconsConfig().getBeaconUUID().trim().isEmpty()) {
                Log.w(TAG, "Cannot start - beacons config is null");
                return;
            }

            UUID beaconUUID;
            try {
                beaconUUID = UUID.fromString(pg.getBeaconsConfig().getBeaconUUID());
            } catch (IllegalArgumentException e1) {
                Log.e(TAG, "UUID format " + pg.getBeaconsConfig().getBeaconUUID() + " is invalid");
                return;
            }

            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this.service);
            BeaconManager.setDebug(false);

            RunningAverageRssiFilter.setSampleExpirationMilliseconds(STARTUP_DELAY);
            ArmaRssiFilter.setDEFAULT_ARMA_SPEED(0.25);

            Settings.Builder builder = new Settings.Builder();
            builder.setLongScanForcingEnabled(true);
            builder.setRssiFilterClass(ArmaRssiFilter.class);

            beaconManager.adjustSettings(builder.build());
            beaconManager.enableForegroundServiceScanning(n, ONGOING_NOTIFICATION_ID);
            beaconManager.setEnableScheduledScanJobs(false);
            // A zero pause between 610 ms scan periods, in both foreground and background, gives
            // back-to-back ranging cycles roughly every 0.6 s.
            beaconManager.setBackgroundBetweenScanPeriod(0);
            beaconManager.setBackgroundScanPeriod(610);
            beaconManager.setForegroundBetweenScanPeriod(0);
            beaconManager.setForegroundScanPeriod(610);
            // Beacons unseen for 1830 ms drop out of ranging results.
            beaconManager.setMaxTrackingAge(30 * 61);
            beaconManager.updateScanPeriods();

            Identifier id2 = null;
            Identifier id1 = Identifier.fromUuid(beaconUUID);
            if (pg.getBeaconsConfig().getBeaconId2() != null) {
                id2 = Identifier.fromInt(pg.getBeaconsConfig().getBeaconId2());
            }
            // Only the UUID filters the region; the null second and third identifiers match any
            // value.
            this.region = new Region("remote-player", id1, null, null);
            Log.i(TAG, "Using region filter: " + region);

            // The iBeacon layout gives a 16-byte id1, 2-byte id2 and id3, then the measured power
            // byte; id3 is therefore 16 bits, which matches the shift in computeIdValue.
            beaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

            // This is a static setting: distances of all Beacon objects use the device-model
            // calibration.
            Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(this.service, null));
            beaconManager.addRangeNotifier(new RangeNotifier() {

                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beaconRanges, Region region) {
                    // Readings within STARTUP_DELAY ms of the latest startBackgroundJob call are
                    // discarded.
                    if (System.currentTimeMillis() - startTime < STARTUP_DELAY) {
                        Log.i(TAG, "Ignoring update because of startup delay");
                        return;
                    }

                    // Here pl is the playlist passed to startBackgroundJob, while the key maps
                    // come from the latest updatePlaylist call.
                    GuidanceBeaconsConfig bc = pl.getProject().getGuidance().getBeaconsConfig();
                    if (bc == null) {
                        Log.i(TAG, "Ignoring update - no Guidance beacons config defined.");
                        return;
                    }

                    Log.i(TAG, "Beacon ranges update with len=" + beaconRanges.size());

                    // Holds the smallest distance-to-limit ratio seen so far; in-range trigger
                    // candidates always have a ratio below 1, so the first one replaces this
                    // value.
                    double minDistance = 1000;
                    Long identifiedTrigger = null;
                    PlayItem triggeredTrack = null;
                    Integer plTrackIdx = null;
                    for (Beacon b : beaconRanges) {
                        Log.i(TAG, "Beacon: " + b.getId3() + " -> " + b.getDistance());

                        BeaconStatusUpdate update = new BeaconStatusUpdate(b.getId1().toUuid().toString(),
                                b.getId2().toInt(), b.getId3().toInt(), b.getDistance());
                        // postValue hands the value to the main thread; if several beacons are
                        // posted before it runs, observers see only the last, whereas the consumer
                        // below gets each one.
                        beaconStatusUpdateFeed.postValue(update);
                        if (beaconsRangingConsumer != null) {
                            beaconsRangingConsumer.accept(update);
                        }

                        // Beacons not mapped by updatePlaylist, or whose item has no triggers,
                        // only feed the status outputs.
                        Long identifier = computeIdValue(b.getId2().toInt(), b.getId3().toInt());
                        PlayItem pi = beaconMapping.get(identifier);
                        Integer idx = beaconTrackIdxMapping.get(identifier);
                        if (pi == null || pi.getTriggers() == null || idx == null) {
                            continue;
                        }

                        double relativeDistance;
                        Integer maxDistanceCm = pi.getTriggers().getBeaconMaxDistanceToTriggerCm();
                        // A null limit means the item triggers at any distance; getDistance is in
                        // metres, so 1.5 m is compared as 150 cm.
                        if (maxDistanceCm == null || (b.getDistance() * 100) < maxDistanceCm) {
                            // Trigger
                            Log.d(TAG, "Checking candidate: " + pi.getSeqNum());
                            // Tracks without allowRetrigger fire once: after their seqNum enters
                            // triggeredTracks they are skipped.
                            if (!pi.getTriggers().isAllowRetrigger() && triggeredTracks.contains(pi.getSeqNum())) {
                                Log.i(TAG, "Not considering " + pi.getSeqNum() + " as it already was triggered.");
                                continue;
                            }

                            // Sequential mode accepts only forward steps of 1 to skippingTolerance
                            // + 1 from the highest triggered seqNum. With last = 4 and
                            // skippingTolerance 1 (tolerance 2), seqNums 5 and 6 qualify, but 4
                            // and 7 do not; with nothing triggered yet, last counts as 0.
                            if (bc.getSequentialMode() != null && bc.getSequentialMode()) {
                                Integer lastSeqNum = triggeredTracks.isEmpty() ? 0 : triggeredTracks.last();
                                int tolerance = 1;
                                if (bc.getSkippingTolerance() != null) {
                                    tolerance = bc.getSkippingTolerance() + 1;
                                }
                                int seqNumJump = pi.getSeqNum() - lastSeqNum;
                                if (seqNumJump <= 0 || seqNumJump > tolerance) {
                                    Log.i(TAG, "Not considering " + pi.getSeqNum() + ": too big jump in sequential mode.");
                                    continue;
                                }
                            }

                            // Ratio of distance to the limit: 1.5 m against 300 cm gives 0.5. A
                            // null or non-positive limit yields 0, and the lowest ratio wins; on
                            // ties the strict comparison keeps the beacon seen first.
                            relativeDistance = maxDistanceCm == null || maxDistanceCm <= 0 ? 0 :
                                    (b.getDistance() * 100) / maxDistanceCm;
                            if (relativeDistance < minDistance) {
                                minDistance = relativeDistance;
                                identifiedTrigger = identifier;
                                triggeredTrack = pi;
                                plTrackIdx = idx;
                                Log.i(TAG, "Selecting " + pi.getSeqNum());
                            }
                        } else if (lastUpdate != null && stopLastTrackOnBeaconLost && lastUpdate.plTrackIndex.equals(idx)) {
                            // Untrigger
                            if (pi.getTriggers().getBeaconMaxDistanceToUntriggerCm() == null ||
                                    (b.getDistance() * 100) < pi.getTriggers().getBeaconMaxDistanceToUntriggerCm()) {
                                // Ok, candidate for untriggering
                                relativeDistance = maxDistanceCm == null || maxDistanceCm <= 0 ? 0 :
                                        (b.getDistance() * 100) / maxDistanceCm;
                                // Reached only when the trigger limit is non-null and exceeded, so
                                // a positive limit gives a ratio of at least 1 and any in-range
                                // trigger outranks this candidate. If it still wins, the current
                                // track is sent again as playing instead of being stopped.
                                if (relativeDistance < minDistance) {
                                    minDistance = relativeDistance;
                                    identifiedTrigger = identifier;
                                    triggeredTrack = pi;
                                    plTrackIdx = idx;
                                    Log.i(TAG, "Selecting " + pi.getSeqNum() + " as untrigger candidate");
                                }
                            }
                        }
                    }

                    // The winner, whether a fresh trigger or the still-near current track, is sent
                    // with flag true and its packed key as play id, and it arms untriggering if
                    // its item enables that.
                    if (triggeredTrack != null) {
                        PlayerStatusUpdate update = new PlayerStatusUpdate(PlayerSource.PLAYLIST, true,
                                plTrackIdx, -1, identifiedTrigger, ++updatesSeqNum);
                        lastUpdate = update;
                        stopLastTrackOnBeaconLost = triggeredTrack.getTriggers().isBeaconEnableUntrigger();
                        // From the next cycle on, this seqNum counts for the retrigger and
                        // sequential checks; re-adding an existing seqNum changes nothing.
                        triggeredTracks.add(triggeredTrack.getSeqNum());
                        Log.i(TAG, "Sending update " + update);
                        sendUpdate(update);
                    } else if (lastUpdate != null && stopLastTrackOnBeaconLost) {
                        // No candidate, including an empty beacon list, while untriggering is
                        // armed: a flag-false update is sent for the last track index and play id,
                        // then untriggering is disarmed, so this stop goes out once.
                        PlayerStatusUpdate update = new PlayerStatusUpdate(PlayerSource.PLAYLIST, false,
                                lastUpdate.plTrackIndex, -1, lastUpdate.plTrackPlayId, ++updatesSeqNum);
                        lastUpdate = null;
                        stopLastTrackOnBeaconLost = false;
                        Log.i(TAG, "Sending update " + update);
                        sendUpdate(update);
                    }
                }
            });
            // Begins ranging; the notifier above then runs once per scan cycle.
            beaconManager.startRangingBeacons(region);
            Log.i(TAG, "Scanner job started.");
        } catch (Throwable e) {
            // Errors of any kind are logged, not propagated to the caller.
            Log.e(TAG, "Failed to init beacon manager: " + e.getMessage(), e);
        }

    }

    public void stopBackgroundJob() {
        try {
            // Does nothing when scanning was never started.
            if (this.region != null) {
                BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this.service);
                beaconManager.stopRangingBeacons(this.region);
                // startBackgroundJob adds its notifier again.
                beaconManager.removeAllRangeNotifiers();
                // Clearing region lets a later startBackgroundJob configure everything and
                // register its notifier again.
                this.region = null;
                Log.i(TAG, "Scanner job stopped.");
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to stop beacon manager: " + e.getMessage(), e);
        }

    }

    public boolean isJobStarted() {
        return this.region != null;
    }

    /**
     * Synchronized, so concurrent calls rebuild the maps one at a time.
     */
    public synchronized void updatePlaylist(Playlist pl) {
        this.pl = pl;
        // Maps are emptied first, so a null playlist leaves no beacon mapped.
        this.beaconMapping.clear();
        this.beaconTrackIdxMapping.clear();

        if (pl != null) {
            for (int i = 0; i < pl.getItems().size(); i++) {
                PlayItem item = pl.getItems().get(i);
                if (item.getTriggers() == null || !item.getTriggers().isEnableBeaconsGuidance()) {
                    continue;
                }
                Integer id2 = item.getTriggers().getBeaconSecondaryId();
                // Items without their own secondary id use the project-wide id2.
                if (id2 == null && pl.getProject().getGuidance().getBeaconsConfig() != null) {
                    id2 = pl.getProject().getGuidance().getBeaconsConfig().getBeaconId2();
                }
                Integer id3 = item.getTriggers().getBeaconTertiaryId();
                if (id2 == null || id3 == null) {
                    Log.w(TAG, "IDs is null for item #" + item.getId());
                    continue;
                }
                Long identifier = computeIdValue(id2, id3);
                // With duplicate keys, the later item replaces the earlier one in both maps, so
                // the two maps stay aligned.
                this.beaconMapping.put(identifier, item);
                // i is the item's position in pl.getItems() and is used as the track index in
                // updates.
                this.beaconTrackIdxMapping.put(identifier, i);
                Log.i(TAG, "Added mapping " + identifier + " -> " + item.getSeqNum());
            }
        }
    }

    // Packs the secondary and tertiary beacon IDs into a single key
    protected Long computeIdValue(long id2, long id3) {
        // For example, id2 = 1 and id3 = 5 give 65536 | 5 = 65541; keys stay distinct while id3
        // fits in 16 bits.
        return (id2 << 16) | id3;
    }

    /**
     * Observers receive the latest reading on the main thread.
     */
    public MutableLiveData<BeaconStatusUpdate> getBeaconStatusUpdateFeed() {
        return beaconStatusUpdateFeed;
    }

    /**
     * Replaces any earlier consumer; null turns it off, since the notifier checks for null before
     * each call.
     */
    public void setBeaconsRangingConsumer(Consumer<BeaconStatusUpdate> beaconsRangingConsumer) {
        this.beaconsRangingConsumer = beaconsRangingConsumer;
    }
}
