/*
 * Turns a playlist's BLE effector config into switch-on triggers and fires them through a queue.
 * init() indexes effectors by playlist item sequence number and by a packed beacon ID, registers
 * player-status and beacon-ranging consumers that queue matching effectors, then starts a 200 ms
 * timer. On each timer tick, checkAndActivate() picks the oldest queued effector that is not
 * backing off and activates it over GATT outside the lock. completeEffector() then moves that
 * effector into the activated, retry-with-backoff or failed state. The queue and the state maps
 * are shared by the consumer callbacks and the timer thread and are changed under the instance
 * lock; destroy() stops the timer.
 */
package lt.allevel.android.rp.player.effectors;

import android.bluetooth.BluetoothManager;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.allevel.android.rp.player.beacons.BeaconStatusUpdate;
import lt.allevel.android.rp.player.beacons.BeaconsService;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.model.BleEffector;
import lt.allevel.android.rp.remoteplayerlib.comm.model.BleEffectorsConfig;
import lt.allevel.android.rp.remoteplayerlib.comm.model.EffectorBeaconTrigger;
import lt.allevel.android.rp.remoteplayerlib.comm.model.EffectorPITrigger;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerService;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public class BleEffectorsService {

    private static final String TAG = "BleEffectorsService";

    // region Constants

    private static final long RETRY_BACKOFF_BASE_MS = 1_000L;

    /**
     * Cap on the doubling retry delay; in retryBackoffMs the fifth attempt would reach 16 s but is
     * clamped to this 10 s.
     */
    private static final long RETRY_BACKOFF_MAX_MS = 10_000L;

    /**
     * After all retries fail, isNotTriggered refuses to queue the effector again for this long
     * after the failure time stored in effectorsFailed.
     */
    private static final long FAILED_RETRY_COOLDOWN_MS = 30_000L;

    /**
     * Retries granted each time an effector is queued; together with the first attempt this allows
     * up to six activation attempts before giving up.
     */
    private static final int NUM_RETRIES = 5;

    /**
     * Used in two ways: as the width of the playback-position window in which a position trigger
     * fires, and as the minimum gap before a successfully activated effector may be queued again.
     */
    private static final int TRIGGERED_TIMEOUT_MS = 10_000;

    /**
     * Both ends are .*, so matches() accepts any text that contains six colon-separated hex pairs,
     * and group(1) extracts just those pairs; the greedy leading .* picks the last such group in
     * the text.
     */
    private static final Pattern BLE_ADDRESS_PATTERN = Pattern.compile(".*(\\p{XDigit}{2}:\\p{XDigit}{2}:\\p{XDigit}{2}:\\p{XDigit}{2}:\\p{XDigit}{2}:\\p{XDigit}{2}).*");

    // endregion

    // region Fields

    protected final PlaybackService service;

    protected final PlayerService playerService;

    protected final BeaconsService beaconsService;

    protected final BluetoothManager btManager;

    protected Playlist playlist;

    // Map of effectors on item sequence numbers (beginning of which they must be switched on)
    protected Map<Integer, List<BleEffector>> trackEffectorsMap = new HashMap<>(64);

    // Map of effectors on beacon IDs
    protected Map<Long/* 64-bit Beacon Id 2/Id 3 combination */, List<BleEffector>> beaconEffectorsMap = new HashMap<>(64);

    // Effectors waiting next activation check, with the number of retries left
    protected LinkedHashMap<BleEffector, Integer> effectorsToActivate = new LinkedHashMap<>(16);

    // Effectors just activated, they are not allowed to be re-activated closely after
    protected LinkedHashMap<BleEffector, Long /* Activation done successfully at */> effectorsAfterActivation = new LinkedHashMap<>(64);

    // Effectors that failed activation, not allowed to re-activate them earlier
    protected Map<BleEffector, Long /* Activation failed at */> effectorsFailed = new HashMap<>(64);

    // conveys time (epoch) until which we should wait BEFORE attempting activation again
    protected Map<BleEffector, Long /* Activation may not be attempted before */> effectorsBackoffUntil = new HashMap<>(16);

    /**
     * A java.util.Timer runs its tasks one at a time on a single thread, so activations never
     * overlap; destroy() cancels it and sets it to null.
     */
    protected Timer bleActivationTimer = new Timer("BLE activation timer");

    // endregion

    // region Constructors

    public BleEffectorsService(PlaybackService service, PlayerService playerService, BeaconsService beaconsService, BluetoothManager btManager) {
        this.service = service;
        this.playerService = playerService;
        this.beaconsService = beaconsService;
        this.btManager = btManager;
    }

    // endregion

    /**
     * Goes through the playlist and maps out effectors on track item sequence numbers and beacon IDs that are to be switched on
     *
     * @param playlist playlist to inspect / activate effectors for
     */
    public void init(Playlist playlist) {
        Log.i(TAG, "Starting...");

        // All state is reset under the lock, so queue entries and cooldowns from an earlier init()
        // do not carry over to the new playlist.
        synchronized (this) {
            // Clear structures
            trackEffectorsMap.clear();
            beaconEffectorsMap.clear();
            effectorsToActivate.clear();
            effectorsAfterActivation.clear();
            effectorsFailed.clear();
            effectorsBackoffUntil.clear();
            this.playlist = playlist;

            // Build track effectors map
            BleEffectorsConfig effectorsConfig = playlist.getBleEffectorsConfig();
            // With no config, or (below) with no usable effector, init() returns before
            // registering consumers and starting the timer, so nothing is ever queued.
            if (effectorsConfig == null) {
                Log.i(TAG, "Skipping - no BLE effectors config.");
                return;
            }

            effectorsConfig.getBleEffectors().forEach(effector -> {

                // 1. Check BLE address and add or skip
                if (effector.getBleAddress() == null) {
                    // No BLE address - skip
                    Log.w(TAG, "Not using " + effector.getTitle() + " / " + effector.getType() + " @ " + effector.getBleAddress() + " - No BLE address");
                    // Returning from the lambda skips only this effector; forEach goes on with the
                    // next one.
                    return;
                } else {
                    Matcher addressMatcher = BLE_ADDRESS_PATTERN.matcher(effector.getBleAddress());
                    if (!addressMatcher.matches()) {
                        // Invalid BLE address - skip
                        Log.w(TAG, "Not using " + effector.getTitle() + " / " + effector.getType() + " @ " + effector.getBleAddress() + " - Invalid BLE address");
                        return;
                    }
                    // The stored address is replaced by the bare extracted match, so later logging
                    // and activation see only the six hex pairs.
                    effector.setBleAddress(addressMatcher.group(1));
                }

                // 2. Add to effectors / sequence numbers / ranging consumers if added.
                boolean justAdded = false;

                // 2.a Track position trigger based effector - PASS 1
                EffectorPITrigger piTrigger = effector.getSwitchOnPITrigger();
                if (piTrigger != null) {
                    // This sequence number is the key that the player status consumer looks up on
                    // every update.
                    addEffector(effector, piTrigger.getItemSeqNum(), trackEffectorsMap);
                    justAdded = true;
                }

                // 2.b Beacon trigger based effector - PASS 2
                EffectorBeaconTrigger beaconTrigger = effector.getSwitchOnBeaconTrigger();
                // An effector with both triggers ends up in both maps and can be queued by either
                // one.
                if (beaconTrigger != null) {
                    Integer beaconId2 = beaconTrigger.getBeaconSecondaryId();
                    // Fill in beacon ID2 from project settings
                    if (beaconId2 == null) {
                        // If the trigger has no secondary ID, the project's beacon config supplies
                        // a shared one; if both are absent, the beacon trigger is dropped.
                        if (playlist.getProject().getGuidance().getBeaconsConfig() != null) {
                            beaconId2 = playlist.getProject().getGuidance().getBeaconsConfig().getBeaconId2();
                        }
                    }

                    if (beaconId2 != null) {
                        // The ID pair is packed into one long key, and the ranging consumer builds
                        // the same key from each update.
                        addEffector(effector, makeId23Long(beaconId2, beaconTrigger.getBeaconTertiaryId()), beaconEffectorsMap);
                        justAdded = true;
                    } else {
                        Log.w(TAG, "Skipping effector: no secondary ID: " + effector.getTitle() + " / " + effector.getType() + " @ " + effector.getBleAddress());
                    }
                }

                if (justAdded) {
                    Log.i(TAG, "Added effector: " + effector.getTitle() + " / " + effector.getType() + " @ " + effector.getBleAddress());
                } else {
                    Log.i(TAG, "Skipped effector: " + effector.getTitle() + " / " + effector.getType() + " @ " + effector.getBleAddress());
                }
            });

            if (trackEffectorsMap.isEmpty() && beaconEffectorsMap.isEmpty()) {
                Log.i(TAG, "Skipping - no BLE effectors added");
                return;
            }
        }

        // Add effectors' consumers
        playerService.setPlayerStatusConsumer(new Consumer<PlayerStatusUpdate>() {
            @Override
            public void accept(PlayerStatusUpdate playerStatusUpdate) {
                // Runs on every player status update; only effectors mapped to the current item's
                // sequence number are checked.
                List<BleEffector> effectorsForSeqNum = trackEffectorsMap.get(playerStatusUpdate.seqNum);
                if (effectorsForSeqNum != null) {
                    effectorsForSeqNum.forEach(effector -> {
                        EffectorPITrigger piTrigger = effector.getSwitchOnPITrigger();
                        if (piTrigger != null) {
                            // The trigger fires only inside a 10 s window that starts at its
                            // position. For example, a trigger at 60000 ms fires for positions
                            // 60000 to 69999 but not at 70000.
                            boolean shouldSoundNow = piTrigger.getItemPositionInMs() <= playerStatusUpdate.plTrackPosition
                                    && piTrigger.getItemPositionInMs() + TRIGGERED_TIMEOUT_MS > playerStatusUpdate.plTrackPosition; // NOTE: effector can activate within given TRIGGERED_TIMEOUT_MS of the item/track position specified

                            // Check if effector cannot be re-triggered
                            if (isNotTriggered(effector, false) && shouldSoundNow) {
                                // Queueing takes the instance lock because the timer thread reads
                                // and changes the queue; isNotTriggered has already returned false
                                // if the effector was queued.
                                synchronized (BleEffectorsService.this) {
                                    Log.i(TAG, "Queueing effector " + effector.getTitle() + " / " + effector.getType() + " @ " + effector.getBleAddress());

                                    // The effector starts with the full retry count, which
                                    // completeEffector counts down.
                                    effectorsToActivate.put(effector, NUM_RETRIES);
                                }
                            }
                        }
                    });
                }
            }
        });

        beaconsService.setBeaconsRangingConsumer(new Consumer<BeaconStatusUpdate>() {
            @Override
            public void accept(BeaconStatusUpdate rangingUpdate) {
                // Rebuilds the same packed key that init() used, from this ranging update's IDs.
                List<BleEffector> effectorsForBeaconId = beaconEffectorsMap.get(makeId23Long(rangingUpdate.id2, rangingUpdate.id3));
                if (effectorsForBeaconId != null) {
                    effectorsForBeaconId.forEach(effector -> {
                        EffectorBeaconTrigger beaconTrigger = effector.getSwitchOnBeaconTrigger();
                        if (beaconTrigger != null) {
                            // A trigger without a maximum distance uses Integer.MAX_VALUE, so it
                            // fires on any update whose scaled distance is below that bound.
                            int distanceToTriggerCm = beaconTrigger.getBeaconMaxDistanceToTriggerCm() != null ?
                                    beaconTrigger.getBeaconMaxDistanceToTriggerCm() : Integer.MAX_VALUE;

                            // The ranging distance is multiplied by 100 to compare it with the
                            // trigger's centimetre limit. For example, a 150 cm limit and a
                            // distance of 1.2 give 150 > 120, so it fires; a distance of 1.5 gives
                            // 150 > 150, which is false.
                            boolean shouldSoundNow = distanceToTriggerCm > rangingUpdate.distance * 100.0;

                            // Check if effector cannot be re-triggered
                            if (shouldSoundNow && isNotTriggered(effector, !beaconTrigger.isAllowRetrigger())) {
                                // Reached only if isNotTriggered passed; when retrigger is
                                // disallowed, that check rejects the effector for good after its
                                // first success, until init() clears the state.
                                synchronized (BleEffectorsService.this) {
                                    Log.i(TAG, "Queueing effector " + effector.getTitle() + " / " + effector.getType() + " @ " + effector.getBleAddress());

                                    // Queue for activation on next check
                                    effectorsToActivate.put(effector, NUM_RETRIES);
                                }
                            }
                        }
                    });
                }
            }
        });

        // Initialize activation checker timer
        bleActivationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs every 200 ms after a 200 ms delay; because activateViaGATT can block for up
                // to 5 s, later ticks wait on the timer's single thread.
                BleEffectorsService.this.checkAndActivate();
            }
        }, 200, 200);
    }

    /**
     * Appends the effector to the list for the given key, creating the list on first use, so
     * several effectors can share one item or beacon key in config order.
     */
    protected <T> void addEffector(BleEffector effector, T entityId, Map<T, List<BleEffector>> effectorsToMapById) {
        List<BleEffector> effectorsForId = effectorsToMapById.get(entityId);
        if (effectorsForId == null) {
            effectorsForId = new LinkedList<>();
            effectorsToMapById.put(entityId, effectorsForId);
        }
        effectorsForId.add(effector);
    }

    /**
     * Selects under the lock but activates outside it, so the status and ranging consumers can
     * keep queueing while a GATT exchange waits.
     */
    protected void checkAndActivate() {
        try {
            BleEffector effector = null;

            synchronized (this) {
                if (effectorsToActivate.isEmpty())
                    return;

                // 1. Find first not backing off effector
                long currTime = System.currentTimeMillis();
                // LinkedHashMap keeps insertion order, so the oldest queued effector that is not
                // backing off is chosen; completeEffector moves failed ones to the end.
                for (BleEffector queuedEffector : effectorsToActivate.keySet()) {
                    Long effectorBackoffTill = effectorsBackoffUntil.get(queuedEffector);
                    if (effectorBackoffTill != null && effectorBackoffTill > currTime)
                        continue;  // Skip for now - backing off.

                    effector = queuedEffector;

                    break;
                }

                if (effector == null) {
                    // All backing off
                    return;
                }
            }

            // 2. Activate effector
            Log.i(TAG, "Activating " + effector.getTitle() + " / " + effector.getType() + " @ " + effector.getBleAddress());
            // Only one effector is activated per tick; the others wait for later ticks.
            activateViaGATT(effector);
        } catch (Throwable t) {
            // Catching everything keeps the task from throwing, because an uncaught exception
            // would end the Timer thread and stop all later checks.
            Log.e(TAG, "Failed to check / activate effector: " + t.getMessage(), t);
        }
    }

    protected void activateViaGATT(BleEffector effector) {
        // A new runner is built for each attempt.
        BleEffectorRunner runner = new BleEffectorRunner(service, btManager, effector);
        CompletableFuture<Boolean> respFuture = runner.send();

        try {
            // Waits at most 5 s for the runner's result, blocking the timer thread meanwhile.
            Boolean success = respFuture.get(5_000, TimeUnit.MILLISECONDS);
            Log.i(TAG, "Effector activation finished, result: " + success);

            completeEffector(effector, success);
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "Error waiting for result: " + e.getMessage(), e);

            completeEffector(effector, false);
        } catch (TimeoutException e) {
            Log.e(TAG, "Timeout waiting for response.");
            // On timeout, the pending operation is cancelled before the attempt is counted as a
            // failure.
            runner.cancelOp();

            completeEffector(effector, false);
        }
        catch (Throwable t) {
            Log.e(TAG, "Failed to activate effector: " + t.getMessage(), t);

            // Every failure path ends in completeEffector(false), so each one uses up a retry or
            // gives up.
            completeEffector(effector, false);
        }
    }

    // region Cleanup

    public void destroy() {
        try {
            if (bleActivationTimer != null) {
                // cancel() does not stop a task that is already running, so an activation in
                // progress still completes; nulling the field makes a second destroy() do nothing.
                bleActivationTimer.purge();
                bleActivationTimer.cancel();
                bleActivationTimer = null;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to cleanup: " + t.getMessage(), t);
        }
    }

    // endregion

    protected synchronized boolean isNotTriggered(BleEffector effector, boolean shouldNotRetrigger) {

        // 1. Already in queue, not re-queuing
        if (effectorsToActivate.containsKey(effector))
            return false;

        // 2. Check if it can be retriggered, for the requirement of 'shouldNotRetrigger'
        Long lastActivatedAt = effectorsAfterActivation.get(effector);
        // A successful activation blocks re-queueing for good when shouldNotRetrigger is set;
        // otherwise it blocks only for 10 s after the success.
        if (lastActivatedAt != null) {
            if (shouldNotRetrigger)
                return false; // Not re-trigger any second times.

            if ((System.currentTimeMillis() - lastActivatedAt) < TRIGGERED_TIMEOUT_MS) {
                return false; // Still too early to re-trigger.
            }
        }

        // 3. If failed recently, block re-trigger
        Long failedAt = effectorsFailed.get(effector);
        // An effector that was given up on stays blocked for 30 s from the failure; its entry is
        // removed only by a later success or by init().
        if (failedAt != null && System.currentTimeMillis() - failedAt < FAILED_RETRY_COOLDOWN_MS) {
            return false; // Still not allowed to re-trigger fast enough
        }

        // Effectors never seen before also get true here.
        return true;
    }

    protected long retryBackoffMs(int attemptFromOne) {
        // Doubles from 1 s per attempt and clamps at 10 s: attempts 1 to 5 give 1000, 2000, 4000,
        // 8000 and 10000 ms (the last clamped from 16000).
        return Math.min(RETRY_BACKOFF_MAX_MS, (RETRY_BACKOFF_BASE_MS << (attemptFromOne - 1)));
    }

    /**
     * Called on the timer thread after each attempt, and synchronized because the consumers touch
     * the same maps.
     */
    protected synchronized void completeEffector(BleEffector effector, boolean success) {
        if (!success) {
            Integer retriesLeft = effectorsToActivate.get(effector);
            // A null count means the effector is no longer queued, for example after init()
            // cleared the queue; it is then treated like exhausted retries.
            if (retriesLeft != null && retriesLeft > 0) {
                // The attempt number comes from the retries already used: with 5 left it is 1
                // (1000 ms), and with 1 left it is 5 (10000 ms); a failure with 0 left gives up.
                long backoffMs = retryBackoffMs(1 + NUM_RETRIES - retriesLeft);
                Log.i(TAG, "Re-adding effector " + effector.getBleAddress() + " for retry (left: " + (retriesLeft - 1) + ") after " + backoffMs + " ms backoff.");

                // Remove and re-add at the end, to rotate the queue
                effectorsToActivate.remove(effector);
                // Removing before putting moves the key to the end; a put on an existing key alone
                // would keep its position.
                effectorsToActivate.put(effector, retriesLeft - 1);

                // Schedule backoff
                effectorsBackoffUntil.put(effector, System.currentTimeMillis() + backoffMs);
            } else {
                Log.w(TAG, "Giving up on effector " + effector.getBleAddress() + " - allowing re-trigger in " + FAILED_RETRY_COOLDOWN_MS + " ms.");
                effectorsFailed.put(effector, System.currentTimeMillis());
                effectorsToActivate.remove(effector);
                effectorsBackoffUntil.remove(effector);
            }
        } else {
            // Success
            effectorsAfterActivation.put(effector, System.currentTimeMillis());
            // A success clears any earlier failure cooldown and backoff, and its timestamp starts
            // the re-trigger block that isNotTriggered checks.
            effectorsFailed.remove(effector);
            effectorsToActivate.remove(effector);
            effectorsBackoffUntil.remove(effector);
        }
    }

    protected long makeId23Long(int beaconId2, int beaconId3) {
        // Puts ID2 in the upper 32 bits and adds ID3. For example, ID2 1 and ID3 5 give 4294967296
        // + 5 = 4294967301.
        return (((long) beaconId2) << 32) + beaconId3;
    }

}
