/*
 * Two-value policy kept on BleEffectorsConfig for its effectors.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

public enum BleEffectorRetriggerPolicy {
    ALWAYS,
    NEVER,
}
