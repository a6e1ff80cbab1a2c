package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

/**
 * The project a playlist belongs to. It carries the guidance settings.
 */
public class Project implements Serializable {
    private static final long serialVersionUID = -2629086613379455817L;
    protected ProjectGuidance guidance;

    public ProjectGuidance getGuidance() {
        return guidance;
    }

    public void setGuidance(ProjectGuidance guidance) {
        this.guidance = guidance;
    }
}
