package lt.allevel.android.rp.player.effectors;

import java.util.UUID;

import lt.allevel.android.rp.remoteplayerlib.comm.model.BleEffector;

/**
 * Interface for multiple-vendor GATT Effector support
 */
public interface BleGattConfig {

    /**
     * `control` service ID, contains effector control characteristics
     */
    public UUID getServiceUuid();

    /**
     * Characteristic indicating how long the outgoing message is
     */
    public UUID getTxLenRegUuid();

    /**
     * Data register: write with data to transmit, of specified length
     */
    public UUID getDataRegUuid();

    /**
     * Characteristic indicating how long the incoming message is
     */
    public UUID getRxLenRegUuid();

    /**
     * Generate effector's activation message, given effector's parameters
     */
    public byte[] getActivationMessage(BleEffector effector);

    /**
     * Validate given response
     */
    public boolean validateResponseMessage(byte[] respMsg);
}
