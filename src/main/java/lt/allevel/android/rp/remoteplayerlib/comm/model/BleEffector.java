/*
 * Serializable description of one BLE-controlled effector: its device model and BLE address,
 * optional triggers that switch it on or off, and an active timeout. On and off each have two
 * trigger kinds, one tied to a playlist item position and one to beacon proximity. All fields are
 * boxed or references, so any may be null, and the setters store values without validation.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

public class BleEffector implements Serializable {
    /**
     * Fixed so serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 7114155784681191872L;
    protected Long id;
    protected String title;
    protected BleEffectorType type;
    protected String bleAddress;
    /**
     * Either trigger kind for switching on may be left null; the class does not require one of
     * them to be set.
     */
    protected EffectorPITrigger switchOnPITrigger;
    protected EffectorBeaconTrigger switchOnBeaconTrigger;
    /**
     * The off triggers mirror the on triggers and are stored independently of them.
     */
    protected EffectorPITrigger switchOffPITrigger;
    protected EffectorBeaconTrigger switchOffBeaconTrigger;
    /**
     * An Integer, so null means no timeout was given; the value is stored as is with no unit
     * conversion.
     */
    protected Integer activeTimeoutMs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BleEffectorType getType() {
        return type;
    }

    public void setType(BleEffectorType type) {
        this.type = type;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public EffectorPITrigger getSwitchOnPITrigger() {
        return switchOnPITrigger;
    }

    public void setSwitchOnPITrigger(EffectorPITrigger switchOnPITrigger) {
        this.switchOnPITrigger = switchOnPITrigger;
    }

    public EffectorBeaconTrigger getSwitchOnBeaconTrigger() {
        return switchOnBeaconTrigger;
    }

    public void setSwitchOnBeaconTrigger(EffectorBeaconTrigger switchOnBeaconTrigger) {
        this.switchOnBeaconTrigger = switchOnBeaconTrigger;
    }

    public EffectorPITrigger getSwitchOffPITrigger() {
        return switchOffPITrigger;
    }

    public void setSwitchOffPITrigger(EffectorPITrigger switchOffPITrigger) {
        this.switchOffPITrigger = switchOffPITrigger;
    }

    public EffectorBeaconTrigger getSwitchOffBeaconTrigger() {
        return switchOffBeaconTrigger;
    }

    public void setSwitchOffBeaconTrigger(EffectorBeaconTrigger switchOffBeaconTrigger) {
        this.switchOffBeaconTrigger = switchOffBeaconTrigger;
    }

    public Integer getActiveTimeoutMs() {
        return activeTimeoutMs;
    }

    public void setActiveTimeoutMs(Integer activeTimeoutMs) {
        this.activeTimeoutMs = activeTimeoutMs;
    }
}
