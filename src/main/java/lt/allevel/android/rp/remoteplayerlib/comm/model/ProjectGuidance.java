/*
 * Serializable holder for a project's guidance settings: two mode switches, a nullable id and a
 * beacons configuration, each read and written through plain getters and setters.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

public class ProjectGuidance implements Serializable {
    /**
     * Fixed serialization id, so stored or sent instances stay readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = -5906619338279764973L;

    protected boolean enableManualMode;
    protected boolean enableBeaconsMode;

    /**
     * Boxed, so it stays null until an id is set.
     */
    protected Long id;

    protected GuidanceBeaconsConfig beaconsConfig;

    public boolean isEnableManualMode() {
        return enableManualMode;
    }

    public void setEnableManualMode(boolean enableManualMode) {
        this.enableManualMode = enableManualMode;
    }

    public boolean isEnableBeaconsMode() {
        return enableBeaconsMode;
    }

    public void setEnableBeaconsMode(boolean enableBeaconsMode) {
        this.enableBeaconsMode = enableBeaconsMode;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public GuidanceBeaconsConfig getBeaconsConfig() {
        return beaconsConfig;
    }

    public void setBeaconsConfig(GuidanceBeaconsConfig beaconsConfig) {
        this.beaconsConfig = beaconsConfig;
    }
}
