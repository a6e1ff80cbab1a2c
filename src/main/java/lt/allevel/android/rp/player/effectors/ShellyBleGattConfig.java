/*
 * Supplies the four fixed UUIDs shared by the Shelly Gen 3 GATT configs: the control service and
 * its transmit-length, data and receive-length characteristics. Subclasses such as the dimmer
 * config add the activation message.
 */
package lt.allevel.android.rp.player.effectors;

import java.util.UUID;

/**
 * Base implementation for BLE effector(s) available in Shelly Gen 3 devices.
 */
public abstract class ShellyBleGattConfig implements BleGattConfig {

    /**
     * These fields are protected and non-final, so a subclass can replace any UUID; the getters
     * return whatever is stored.
     */
    protected UUID serviceUuid = UUID.fromString("5f6d4f53-5f52-5043-5f53-56435f49445f");

    protected UUID txLenRegUuid = UUID.fromString("5f6d4f53-5f52-5043-5f74-785f63746c5f");

    protected UUID dataRegUuid = UUID.fromString("5f6d4f53-5f52-5043-5f64-6174615f5f5f");

    protected UUID rxLenRegUuid = UUID.fromString("5f6d4f53-5f52-5043-5f72-785f63746c5f");

    @Override
    public UUID getServiceUuid() {
        return serviceUuid;
    }

    @Override
    public UUID getTxLenRegUuid() {
        return txLenRegUuid;
    }

    @Override
    public UUID getDataRegUuid() {
        return dataRegUuid;
    }

    @Override
    public UUID getRxLenRegUuid() {
        return rxLenRegUuid;
    }

    @Override
    public boolean validateResponseMessage(byte[] respMsg) {
        return true;  // TODO: improve
    }
}
