/*
 * Sends each status update as JSON through an MqttClient. A fresh ObjectMapper serializes it on
 * every call, and any failure is only logged, so callers never see it.
 */
package lt.allevel.android.rp.player.comm.sender;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lt.allevel.android.rp.remoteplayerlib.comm.client.MqttClient;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public class MQSender implements Sender {
    private static final String TAG = "MQSender";

    private final MqttClient client;

    public MQSender(MqttClient client) {
        this.client = client;
    }

    public void sendUpdate(PlayerStatusUpdate update) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            String content = mapper.writeValueAsString(update);
            client.publishMessage(content);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to send message: " + e.getMessage(), e);
        }
    }
}
