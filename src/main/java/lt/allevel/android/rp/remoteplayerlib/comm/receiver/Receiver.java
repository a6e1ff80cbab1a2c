/*
 * Keeps a list of subscribers and fans each PlayerStatusUpdate out to them in subscription order;
 * subclasses decide when to call sendUpdate.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.receiver;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public abstract class Receiver {

	private static final String TAG = "Receiver";

	/**
	 * A copy-on-write list, so a consumer may subscribe or unsubscribe, itself or another, while an
	 * update is being sent.
	 */
	protected List<Consumer<PlayerStatusUpdate>> consumers = new CopyOnWriteArrayList<>();
	
	public void subscribe(Consumer<PlayerStatusUpdate> client) {
		consumers.add(client);
	}
	
	public boolean unsubscribe(Consumer<PlayerStatusUpdate> client) {
		return consumers.remove(client);
	}
	
	protected void sendUpdate(PlayerStatusUpdate update) {
		for(Consumer<PlayerStatusUpdate> consumer : consumers) {
			try {
				consumer.accept(update);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to send update to consumer '" + consumer + "': " + e.getMessage(), e);
			}
		}
	}

}
