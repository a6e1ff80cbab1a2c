/*
 * Serializable group of BLE effectors with an id and one retrigger policy for the whole group.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class BleEffectorsConfig implements Serializable {
    private static final long serialVersionUID = 1297648524967923373L;
    protected Long id;
    protected BleEffectorRetriggerPolicy retriggerPolicy;
    /**
     * Starts as an empty LinkedList, so a new config has no effectors rather than null. The getter
     * returns this live list, so changes made by callers alter the config itself.
     */
    protected List<BleEffector> bleEffectors = new LinkedList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BleEffectorRetriggerPolicy getRetriggerPolicy() {
        return retriggerPolicy;
    }

    public void setRetriggerPolicy(BleEffectorRetriggerPolicy retriggerPolicy) {
        this.retriggerPolicy = retriggerPolicy;
    }

    public List<BleEffector> getBleEffectors() {
        return bleEffectors;
    }

    public void setBleEffectors(List<BleEffector> bleEffectors) {
        this.bleEffectors = bleEffectors;
    }
}
