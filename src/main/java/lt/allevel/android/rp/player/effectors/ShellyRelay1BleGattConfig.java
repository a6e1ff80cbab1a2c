package lt.allevel.android.rp.player.effectors;

import java.nio.charset.StandardCharsets;

import lt.allevel.android.rp.remoteplayerlib.comm.model.BleEffector;

/**
 * BLE effector(s) available in Shelly 1 Gen 3 devices.
 */
public class ShellyRelay1BleGattConfig extends ShellyBleGattConfig {

    @Override
    public byte[] getActivationMessage(BleEffector effector) {
        // The placeholder is always replaced, either with toggle_after or with nothing.
        String msgJson = "{\"id\":1,\"src\":\"rp\",\"method\":\"Switch.Set\",\"params\":{\"id\":0,\"on\":true${toggleAfter}}}"; /*relays are controlled via the Switch API*/
        // toggle_after is whole seconds, as for the dimmer. A null or non-positive timeout omits
        // the field.
        if (effector.getActiveTimeoutMs() != null && effector.getActiveTimeoutMs() > 0)
            msgJson = msgJson.replace("${toggleAfter}", ",\"toggle_after\":" + (effector.getActiveTimeoutMs() / 1000)/*NOTE: whole seconds*/);
        else
            msgJson = msgJson.replace("${toggleAfter}", "");

        return msgJson.getBytes(StandardCharsets.UTF_8);
    }

}
