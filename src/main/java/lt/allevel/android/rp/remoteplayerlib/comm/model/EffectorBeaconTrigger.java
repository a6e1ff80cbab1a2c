/*
 * Serializable beacon trigger for an effector: the beacon's secondary and tertiary ids, the
 * distance in centimetres at which it fires, and whether it may fire again.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

public class EffectorBeaconTrigger implements Serializable {
    private static final long serialVersionUID = -5639954281795010947L;
    protected Long id;
    protected Integer beaconSecondaryId;
    /**
     * Defaults to 0 rather than null, unlike the other Integer fields, so an unset tertiary id
     * reads as 0.
     */
    protected Integer beaconTertiaryId = 0;
    /**
     * Null until set, since it is boxed.
     */
    protected Integer beaconMaxDistanceToTriggerCm;
    /**
     * A primitive, so it defaults to false and can never be null.
     */
    protected boolean allowRetrigger;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public boolean isAllowRetrigger() {
        return allowRetrigger;
    }

    public void setAllowRetrigger(boolean allowRetrigger) {
        this.allowRetrigger = allowRetrigger;
    }
}
