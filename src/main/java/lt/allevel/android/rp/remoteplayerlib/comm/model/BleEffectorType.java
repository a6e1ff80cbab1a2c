/*
 * Supported effector device models, stored in BleEffector's type field.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

public enum BleEffectorType {
    SHELLY_1_GEN3,
    SHELLY_DIMMER_GEN3,
}
