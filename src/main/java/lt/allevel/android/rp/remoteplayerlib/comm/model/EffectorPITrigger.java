/*
 * Serializable trigger point tied to a playlist item, given by the item's sequence number and a
 * position within it in milliseconds, plus an id.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

public class EffectorPITrigger implements Serializable {
    private static final long serialVersionUID = 6356486505784933775L;
    protected Long id;
    protected Integer itemSeqNum;
    /**
     * Boxed, so an unset sequence number or position reads as null rather than 0.
     */
    protected Long itemPositionInMs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getItemSeqNum() {
        return itemSeqNum;
    }

    public void setItemSeqNum(Integer itemSeqNum) {
        this.itemSeqNum = itemSeqNum;
    }

    public Long getItemPositionInMs() {
        return itemPositionInMs;
    }

    public void setItemPositionInMs(Long itemPositionInMs) {
        this.itemPositionInMs = itemPositionInMs;
    }
}
