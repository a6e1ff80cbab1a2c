/*
 * Serializable settings for beacon guidance: the beacon protocol, the UUID and second id that
 * select the beacons, a sequential mode switch and a skipping tolerance. Fields are boxed and stay
 * null until set.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

public class GuidanceBeaconsConfig implements Serializable {
    private static final long serialVersionUID = -7734752703018814117L;
    protected Long id;
    protected GuidanceBeaconsType beaconsType;
    protected String beaconUUID;
    protected Integer beaconId2;
    /**
     * A Boolean rather than a boolean, so it reads as null when unset; code that unboxes it must
     * handle that case.
     */
    protected Boolean sequentialMode;
    /**
     * An Integer with no range enforced here; the value is stored as given.
     */
    protected Integer skippingTolerance;

    public GuidanceBeaconsType getBeaconsType() {
        return beaconsType;
    }

    public void setBeaconsType(GuidanceBeaconsType beaconsType) {
        this.beaconsType = beaconsType;
    }

    public String getBeaconUUID() {
        return beaconUUID;
    }

    public void setBeaconUUID(String beaconUUID) {
        this.beaconUUID = beaconUUID;
    }

    public Integer getBeaconId2() {
        return beaconId2;
    }

    public void setBeaconId2(Integer beaconId2) {
        this.beaconId2 = beaconId2;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getSequentialMode() {
        return sequentialMode;
    }

    public void setSequentialMode(Boolean sequentialMode) {
        this.sequentialMode = sequentialMode;
    }

    public Integer getSkippingTolerance() {
        return skippingTolerance;
    }

    public void setSkippingTolerance(Integer skippingTolerance) {
        this.skippingTolerance = skippingTolerance;
    }
}
