/*
 * Serializable beacon trigger settings for one play item. They cover a guidance switch, the
 * beacon's secondary and tertiary ids, a trigger distance, an optional untrigger with its own
 * distance, and a retrigger flag. The three flags are primitives that default to false, and the
 * Integer fields start as null.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

public class PlayItemTriggers implements Serializable {
    private static final long serialVersionUID = -5418848115713201550L;
    /**
     * Defaults to false, so a new instance has guidance off until it is set.
     */
    protected boolean enableBeaconsGuidance;
    protected Integer beaconSecondaryId;
    /**
     * Unlike EffectorBeaconTrigger, the tertiary id has no default and starts as null.
     */
    protected Integer beaconTertiaryId;
    protected Integer beaconMaxDistanceToTriggerCm;
    /**
     * Goes with the untrigger distance in the next field; the flag and the distance are stored
     * independently.
     */
    protected boolean beaconEnableUntrigger;
    protected Integer beaconMaxDistanceToUntriggerCm;
    /**
     * A primitive, so retriggering is off by default.
     */
    protected boolean allowRetrigger;

    public boolean isEnableBeaconsGuidance() {
        return enableBeaconsGuidance;
    }

    public void setEnableBeaconsGuidance(boolean enableBeaconsGuidance) {
        this.enableBeaconsGuidance = enableBeaconsGuidance;
    }

    public Integer getBeaconSecondaryId() {
        return beaconSecondaryId;
    }

    public void setBeaconSecondaryId(Integer beaconSecondaryId) {
        this.beaconSecondaryId = beaconSecondaryId;
    }

    public Integer getBeaconTertiaryId() {
        return beaconTertiaryId;
    }

    public void setBeaconTertiaryId(Integer beaconTertiaryId) {
        this.beaconTertiaryId = beaconTertiaryId;
    }

    public Integer getBeaconMaxDistanceToTriggerCm() {
        return beaconMaxDistanceToTriggerCm;
    }

    public void setBeaconMaxDistanceToTriggerCm(Integer beaconMaxDistanceToTriggerCm) {
        this.beaconMaxDistanceToTriggerCm = beaconMaxDistanceToTriggerCm;
    }

    public boolean isBeaconEnableUntrigger() {
        return beaconEnableUntrigger;
    }

    public void setBeaconEnableUntrigger(boolean beaconEnableUntrigger) {
        this.beaconEnableUntrigger = beaconEnableUntrigger;
    }

    public Integer getBeaconMaxDistanceToUntriggerCm() {
        return beaconMaxDistanceToUntriggerCm;
    }

    public void setBeaconMaxDistanceToUntriggerCm(Integer beaconMaxDistanceToUntriggerCm) {
        this.beaconMaxDistanceToUntriggerCm = beaconMaxDistanceToUntriggerCm;
    }

    public boolean isAllowRetrigger() {
        return allowRetrigger;
    }

    public void setAllowRetrigger(boolean allowRetrigger) {
        this.allowRetrigger = allowRetrigger;
    }
}
