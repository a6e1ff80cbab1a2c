/*
 * Combines several receivers, given in priority order with the first highest, into one update
 * stream. Each source receiver feeds its own ReceiverStatus. That status drops out-of-order
 * sequence numbers and forwards an update only while the status directly above it has heard
 * nothing for COMMAND_TIMEOUT ms. Forwarded updates rearm a watchdog thread, started in the
 * constructor and ended by stop(). The watchdog reports disconnection and reconnection to the
 * ConnectionListener and keeps requesting Wi-Fi scans while no update arrives.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.receiver;

import android.app.Service;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.function.Consumer;

import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public class MultiReceiver extends Receiver {

	private final String TAG = "MultiReceiver";
	
	public interface ConnectionListener {
		void onConnected();
		void onDisconnected();
	}

	/**
	 * Milliseconds without an update after which a status counts as failed and the watchdog
	 * reports disconnection.
	 */
	public static final long COMMAND_TIMEOUT = 2000;

	protected final ReceiverTimeoutMonitor timeoutMonitor = new ReceiverTimeoutMonitor();

	protected Service service;
	protected ReceiverStatus[] receivers;
	
	protected long lastMessageReceived = 0;
	protected long lastWifiScanInit = 0;
	
	protected ConnectionListener connListener;

	public MultiReceiver(Service service, Receiver ...receivers) {
		this.service = service;
		this.receivers = new ReceiverStatus[receivers.length];
		
		// each receiver status knows the one above it (higher priority)
		for(int i=0; i < receivers.length; i++) {
			// Because lastMessageReceived starts at 0, every status begins failed, so a lower
			// receiver's updates pass until the one above it delivers its first update.
			this.receivers[i] = new ReceiverStatus(i, receivers[i], (i > 0) ? this.receivers[i-1] : null);
			receivers[i].subscribe(this.receivers[i]);
		}
		
		timeoutMonitor.start();
	}

	@Override
	protected void sendUpdate(PlayerStatusUpdate update) {
		// Rearming under the monitor's lock and then notifying wakes its wait early, so silence is
		// measured from this update.
		synchronized (timeoutMonitor) {
			timeoutMonitor.rearm();
			timeoutMonitor.notify();
		}
		lastMessageReceived = System.currentTimeMillis();
		
		super.sendUpdate(update);
	}

	/**
	 * Ends the timeout monitor; call it when the receiver is no longer used.
	 */
	public void stop() {
		timeoutMonitor.interrupt();
	}

	public void setConnListener(ConnectionListener connListener) {
		this.connListener = connListener;
	}

	protected void eventConnected() {
		if (connListener != null)
			connListener.onConnected();
	}
	
	protected void eventDisconnected() {
		if (connListener != null)
			connListener.onDisconnected();
	}
	
	protected void eventStillDisconnected() {
		Log.d(TAG, "Still disconnected...");
		initWifiScan();
	}
	
	protected void initWifiScan() {
		// Allows at most one scan request per 32 s; with the watchdog calling every 2.5 s while
		// silent, about every thirteenth call starts a scan.
		if ((System.currentTimeMillis() - lastWifiScanInit) > 32000) {
			WifiManager wifiManager = (WifiManager) service.getSystemService(Service.WIFI_SERVICE);
	    	ConnectivityManager connManager = (ConnectivityManager) service.getSystemService(Service.CONNECTIVITY_SERVICE);
	    	
	    	if (connManager != null && wifiManager != null) {
	    		Log.i(TAG, "Wifi scan init: " + wifiManager.startScan());
	    		// The time is recorded only when both services were found, so a failed lookup is
	    		// retried on the next call.
	    		lastWifiScanInit = System.currentTimeMillis();
	    	}
		}
	}
	
	class ReceiverTimeoutMonitor extends Thread {

		private static final String TAG = "ReceiverTimeoutMonitor";

		protected long waitStarted = 0;

		protected ReceiverTimeoutMonitor() {
			super("Receiver timeout monitor");
			
		}

		@Override
		public void run() {
			while(true) {
				try {
					synchronized (this) {
						waitStarted = System.currentTimeMillis();
						while(true) {
							// Waits up to 2.5 s or until sendUpdate notifies; an update resets
							// waitStarted, so the elapsed check fails and no disconnect is
							// reported.
							wait(COMMAND_TIMEOUT + 500);

							if ((System.currentTimeMillis() - waitStarted) >= COMMAND_TIMEOUT) {
								Log.i(TAG, "Connection -> FAILED");
								// Listener callbacks run on this thread while it holds its own
								// lock, so a concurrent sendUpdate blocks until they return.
								eventDisconnected();

								do {
									// Each wake, including one caused by an arriving update, calls
									// eventStillDisconnected before the condition is tested; the
									// loop ends once an update has reset waitStarted.
									wait(COMMAND_TIMEOUT + 500);
									eventStillDisconnected();
								} while((System.currentTimeMillis() - waitStarted) >= COMMAND_TIMEOUT);

								Log.i(TAG, "Connection -> OK");
								eventConnected();
							}
						}
					}
				} catch (InterruptedException e) {
					Log.i(TAG, "Exiting thread...");
					return;
				} catch (Throwable e) {
					Log.e(TAG, "Monitor thread crashed.", e);

					try {
						Thread.sleep(COMMAND_TIMEOUT);
					} catch (InterruptedException e1) {
						Log.i(TAG, "Exiting thread...");
						return;
					}
				}
			}
		}

		public synchronized void rearm() {
			this.waitStarted = System.currentTimeMillis();
		}
	}

	/**
	 * Per-source state that filters one receiver's updates by sequence number and forwards them to
	 * MultiReceiver.sendUpdate only when the status above it has failed or does not exist.
	 */
	class ReceiverStatus implements Consumer<PlayerStatusUpdate> {

		public final int index;
		public final Receiver receiver;
		public final ReceiverStatus upperReceiverStatus;

		public long lastMessageReceived = 0;
		public int lastSeqNum = 0;

		public ReceiverStatus(int index, Receiver receiver, ReceiverStatus upperReceiverStatus) {
			this.index = index;
			this.receiver = receiver;
			this.upperReceiverStatus = upperReceiverStatus;
		}

		/**
		 * True when no update has passed this status's sequence check within the last
		 * COMMAND_TIMEOUT ms; a status that never received one stays failed.
		 */
		public boolean isFailed() {
			return (System.currentTimeMillis() - lastMessageReceived) > COMMAND_TIMEOUT;
		}

		@Override
		public void accept(PlayerStatusUpdate update) {
			// Updates without seqNum skip ordering. Duplicates and older numbers are dropped, and
			// the first number must be positive because lastSeqNum starts at 0. The diff wraps, so
			// Integer.MIN_VALUE after Integer.MAX_VALUE gives +1 and is accepted. A sender numbers
			// its updates from 1, so a 1 after other numbers starts a restarted sender's sequence.
			if (update.seqNum != null) {
				int seqNumDiff = update.seqNum - lastSeqNum;
				if (seqNumDiff <= 0 && !(update.seqNum == 1 && lastSeqNum != 1)) {
					Log.w(TAG, "Discarding message - seqNum is old: " + update.seqNum + " vs " + lastSeqNum);
					return;
				}
				lastSeqNum = update.seqNum;
			}

			if (upperReceiverStatus != null && !upperReceiverStatus.isFailed()) {
				Log.d(TAG, "Ignoring status update from receiver #" + index);
			} else {
				Log.d(TAG, "Using status update from receiver #" + index);
				sendUpdate(update);
			}

			// Set after the forwarding decision, so ignored updates still keep this status alive;
			// updates discarded for their seqNum return early and do not refresh it.
			lastMessageReceived = System.currentTimeMillis();
		}
	}

}
