/*
 * Parses each incoming message text as JSON into a PlayerStatusUpdate and hands it to the
 * subscribers through the inherited sendUpdate. A message that fails to parse is logged with its
 * full content and dropped.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.receiver;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.function.Consumer;

import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public class MQReceiver extends Receiver implements Consumer<String> {

	private static final String TAG = "MQReceiver";
	
	@Override
	public void accept(String messageText) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
			// Unknown JSON fields are skipped rather than failing the parse, so a message with
			// extra fields still yields an update.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			
			sendUpdate(mapper.readValue(messageText, PlayerStatusUpdate.class));
		} catch (Throwable e) {
			Log.e(TAG, "Failed to read message: " + e.getMessage(), e);
			Log.e(TAG, "Message content: \r\n" + messageText);
		}
	}

}
