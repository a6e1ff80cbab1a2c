/*
 * Maps an effector type to a new Shelly relay or Shelly dimmer GATT config, and returns null for
 * any other type.
 */
package lt.allevel.android.rp.player.effectors;

import lt.allevel.android.rp.remoteplayerlib.comm.model.BleEffectorType;

public class BleGattConfigManager {

    public static BleGattConfig getConfig(BleEffectorType effectorType) {
        if (effectorType.equals(BleEffectorType.SHELLY_1_GEN3)) {
            return new ShellyRelay1BleGattConfig();
        } else if (effectorType.equals(BleEffectorType.SHELLY_DIMMER_GEN3)) {
            return new ShellyDimmerBleGattConfig();
        }

        return null;
    }

}
