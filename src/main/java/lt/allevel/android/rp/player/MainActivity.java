/*
 * Serves as the launcher screen. After a storage permission check it starts and binds the playback
 * service, then switches its panels to follow the playlist load status that the service's session
 * client publishes. Each LOADED status also starts, refreshes or stops the service's beacon job,
 * depending on the project's guidance settings. Once a language is chosen, or none is needed, it
 * opens the controller, player or monitor activity for the playlist mode and finishes itself.
 * Separate helpers run a BLE GATT request/response exchange and Wi-Fi Direct DNS-SD registration
 * and discovery, which share the wp2pChannel field.
 */
package lt.allevel.android.rp.player;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.lifecycle.LifecycleOwner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lt.allevel.android.rp.player.comm.CommunicationStatus;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.player.comm.wp2p.WP2PBroadcastReceiver;
import lt.allevel.android.rp.player.ui.ControllerActivity;
import lt.allevel.android.rp.player.ui.MonitorActivity;
import lt.allevel.android.rp.player.ui.PlayerActivity;
import lt.allevel.android.rp.player.ui.theme.ThemeAwareActivity;
import lt.allevel.android.rp.remoteplayerlib.comm.PlaylistMode;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlaylistLoadStatus;
import lt.allevel.android.rp.remoteplayerlib.utils.StoragePermissionChecker;

/**
 * Holds view references looked up once in initUI and the service reference set on binding. Each
 * display method writes the visibility of several panels, so for the panels it touches, the last
 * method called decides what is shown.
 */
public class MainActivity extends ThemeAwareActivity implements LifecycleOwner {

	private static final String TAG = "MainActivity";
	/**
	 * Resolves the future used in onCreate. onRequestPermissionsResult releases it after the first
	 * result it forwards.
	 */
	protected StoragePermissionChecker storagePermissionChecker;
	private FragmentContainerView topPanelFragment;
	private ConstraintLayout progressPanel;
	private TextView loadProgressText;
	private ProgressBar progressBar;
	private TextView progressBarText;
	private Button progressRetryBtn;
	private FragmentContainerView qrCodeScannerFragment;
	private FragmentContainerView playerInitFragment;
	private FragmentContainerView projectListFragment;
	/**
	 * Set only by createChannel. The registration and discovery helpers pass it to every
	 * WifiP2pManager call, so createChannel has to run before them.
	 */
	private WifiP2pManager.Channel wp2pChannel;
	/**
	 * A new receiver is created on each onResume and unregistered in onPause, so every
	 * registration is paired with exactly one unregistration.
	 */
	private WP2PBroadcastReceiver wp2pReceiver;
	private final IntentFilter wp2pIntentFilter = new IntentFilter();

	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected. The retry
	 * button and the display methods dereference it, so they depend on the binding being live.
	 */
	protected PlaybackService commService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Creating MainActivity");

		initFullscreen(false);
		// UI will be updated after service binding
		initUI();
		// The Wi-Fi P2P broadcasts that wp2pReceiver is registered for in onResume.
		wp2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		wp2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		wp2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		wp2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		storagePermissionChecker = new StoragePermissionChecker(42);
		// The lambda runs only if the future returned by check completes normally. Otherwise the
		// service is neither started nor bound, and the screen keeps the layout's initial panel
		// visibility.
		storagePermissionChecker.check(this)
				.thenAccept((v) -> {
					Log.i(TAG, "Permission check ok, proceeding...");

					// The service is started as well as bound, so it keeps running after this
					// activity unbinds in onDestroy. Both calls happen only after the storage
					// permission check completes.
					startForegroundService(new Intent(this, PlaybackService.class));
					bindService(new Intent(this, PlaybackService.class), commServiceConn, BIND_AUTO_CREATE);
				});
	}

	protected void testBleGatt() {
		// Identify the GATT service and its three characteristics, which are used in this order:
		// length to send, data (written first, then read back), and response length.
		UUID SCRRPA_SERVICE_UUID = UUID.fromString("5f6d4f53-5f52-5043-5f53-56435f49445f");
		UUID SCRRPA_TX_LEN_REGISTRY_UUID = UUID.fromString("5f6d4f53-5f52-5043-5f74-785f63746c5f");
		UUID SCRRPA_DATA_REGISTRY_UUID = UUID.fromString("5f6d4f53-5f52-5043-5f64-6174615f5f5f");
		UUID SCRRPA_RX_LEN_REGISTRY_UUID = UUID.fromString("5f6d4f53-5f52-5043-5f72-785f63746c5f");
		// The request payload is sent as its UTF-8 bytes, after a separate write of its length.
		String mngTest = "{\"id\":1,\"src\":\"rp\",\"method\":\"Light.Set\",\"params\":{\"id\":0,\"on\":true,\"toggle_after\":15,\"brightness\":50,\"transition_duration\":5}}";
		byte[] bMngTest = mngTest.getBytes(StandardCharsets.UTF_8);

		// Encodes the payload length as a 4-byte big-endian int. For example, a length of 300
		// gives the bytes 00 00 01 2C. Later, array() hands over all four bytes regardless of the
		// buffer position.
		ByteBuffer txLenBb = ByteBuffer.allocate(4); // 4 bytes for an integer
		txLenBb.order(ByteOrder.BIG_ENDIAN);
		txLenBb.putInt(bMngTest.length);
		txLenBb.flip();

		BluetoothAdapter ba = getSystemService(BluetoothManager.class).getAdapter();
		// getRemoteLeDevice, the int-returning writeCharacteristic overload and the byte-array
		// onCharacteristicRead callback exist only from API 33. On older devices this method does
		// nothing.
		if (Build.VERSION.SDK_INT >= 33) {
			Log.i("RPBLE", "GATT: starting test...");
			BluetoothDevice gattDevice = ba.getRemoteLeDevice("E4:B3:23:3B:F6:AE", BluetoothDevice.ADDRESS_TYPE_PUBLIC);
			// autoConnect false asks for a direct connection. The callbacks chain one exchange:
			// connect, discover services, write the length, write the data, read the response
			// length, read the response, then disconnect.
			gattDevice.connectGatt(this, false, new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					super.onConnectionStateChange(gatt, status, newState);
					try {
						if (newState == BluetoothProfile.STATE_CONNECTED) {
							Log.i("RPBLE", "Connected GATT");
							boolean servicesStated = gatt.discoverServices();
							Log.i("RPBLE", "Service discovery started: " + servicesStated);

							// The granted MTU arrives in onMtuChanged, which only logs it. Nothing
							// waits for it before the writes start.
							gatt.requestMtu(200);
							Log.i("RPBLE", "Service discovery started: " + servicesStated);
						} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
							Log.i("RPBLE", "Disconnected GATT");
							// Both read handlers end with gatt.disconnect, and the client is
							// released here once that disconnection is reported.
							gatt.close();
						}
					} catch (Throwable e) {
						Log.e("RPBLE", "Error: " + e.getMessage(), e);
					}
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					super.onServicesDiscovered(gatt, status);
					try {
						Log.i("RPBLE", "Service discovery completed: " + status);
						// getService returns null when the device lacks the service. The
						// getCharacteristic call below would then throw, and the catch only logs
						// the error.
						BluetoothGattService scrrpService = gatt.getService(SCRRPA_SERVICE_UUID);
						Log.i("RPBLE", "GATT service: " + scrrpService);
						BluetoothGattCharacteristic txLenCharacteristic = scrrpService.getCharacteristic(SCRRPA_TX_LEN_REGISTRY_UUID);
						// First step of the request. Its completion comes back in
						// onCharacteristicWrite, which then starts the data write.
						int writeStarted = gatt.writeCharacteristic(txLenCharacteristic, txLenBb.array(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						Log.i("RPBLE", "Write started: " + writeStarted);
					} catch (Throwable e) {
						Log.e("RPBLE", "Error: " + e.getMessage(), e);
					}
				}

				@Override
				public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
					super.onMtuChanged(gatt, mtu, status);
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.i("RPBLE", "MTU: " + mtu);
					} else {
						Log.i("RPBLE", "MTU request failed " + mtu);
					}
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					super.onCharacteristicWrite(gatt, characteristic, status);
					try {
						Log.i("RPBLE", "Characteristic write finished: " + status + " for " + characteristic.getUuid());
						// Dispatches on which characteristic finished. A finished length write
						// leads to the data write, and a finished data write leads to reading the
						// response length.
						if (characteristic.getUuid().equals(SCRRPA_TX_LEN_REGISTRY_UUID)) {
							Log.i("RPBLE", "Finished tx length registry write - begin write data");
							try {
								// Blocks the callback thread for 100 ms before issuing the data
								// write.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								throw new RuntimeException(e);
							}
							BluetoothGattCharacteristic dataCharacteristic = characteristic.getService().getCharacteristic(SCRRPA_DATA_REGISTRY_UUID);
							Log.i("RPBLE", "Data characteristic: " + dataCharacteristic);
							Log.i("RPBLE", "Data length: " + bMngTest.length);
							Log.i("RPBLE", "Data itself: " + new String(bMngTest));
							// Sends the whole payload in a single write without a response.
							int writeStarted = gatt.writeCharacteristic(dataCharacteristic, bMngTest, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							Log.i("RPBLE", "Write started: " + writeStarted);
						} else if (characteristic.getUuid().equals(SCRRPA_DATA_REGISTRY_UUID)) {
							Log.i("RPBLE", "Data write finished: " + status);
							Log.i("RPBLE", "Start reading response length");
							BluetoothGattCharacteristic rxLenCharacteristic = characteristic.getService().getCharacteristic(SCRRPA_RX_LEN_REGISTRY_UUID);
							Log.i("RPBLE", "Data characteristic: " + rxLenCharacteristic);
							// The value of this read arrives in onCharacteristicRead, in its
							// response-length branch.
							boolean readStarted = gatt.readCharacteristic(rxLenCharacteristic);
							Log.i("RPBLE", "Read started: " + readStarted);
						}
					} catch (Throwable e) {
						Log.e("RPBLE", "Error: " + e.getMessage(), e);
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
					super.onCharacteristicRead(gatt, characteristic, value, status);
					try {
						Log.i("RPBLE", "Characteristic read finished: " + status + " for " + characteristic.getUuid() + " with length: " + value.length);
						if (characteristic.getUuid().equals(SCRRPA_RX_LEN_REGISTRY_UUID)) {
							Log.i("RPBLE", "Finished rx length read: " + status);
							Log.i("RPBLE", "Starting reading response data...");
							BluetoothGattCharacteristic dataCharacteristic = characteristic.getService().getCharacteristic(SCRRPA_DATA_REGISTRY_UUID);
							Log.i("RPBLE", "Data characteristic: " + dataCharacteristic);

							byte[] intval = { 0, 0, 0, 0 };
							ByteBuffer bb = ByteBuffer.wrap(value);
							int expand = value.length - 4;
							if (expand > 0) {
								bb.put(intval, 0, expand);
							}
							bb.order(ByteOrder.BIG_ENDIAN);
							Log.i("RPBLE", "Length data size: " + bb.array().length);
							// With exactly four bytes, getInt reads them big-endian from position
							// 0, so 00 00 00 10 gives 16. A value shorter than four bytes throws
							// BufferUnderflowException, which the catch only logs.
							int repsonseLength = bb.getInt();
							Log.i("RPBLE", "Reported data length: " + repsonseLength);
							Log.i("RPBLE", "Reported data length: " + repsonseLength);


							// A zero or negative length ends the exchange without reading data. A
							// positive length only gates the read, since the data read returns
							// whatever the characteristic holds.
							if (repsonseLength > 0) {
								boolean readStarted = gatt.readCharacteristic(dataCharacteristic);
								Log.i("RPBLE", "Response read started: " + readStarted);
							} else {
								Log.i("RPBLE", "Empty response.");
								gatt.disconnect();
							}
						} else if (characteristic.getUuid().equals(SCRRPA_DATA_REGISTRY_UUID)) {
							Log.i("RPBLE", "Response data read finished: " + status);
							Log.i("RPBLE", "Response actual length: " + value.length);
							Log.i("RPBLE", "Response itself: " + new String(value));
							gatt.disconnect();
						}
					} catch (Throwable e) {
						Log.e("RPBLE", "Error: " + e.getMessage(), e);
					}
				}
			});

		}
	}

	/**
	 * On connect, the status feed delivers the current status at once, and the UI is drawn from it.
	 * All observers are bound to this activity's lifecycle and are removed when it is destroyed.
	 */
	private final ServiceConnection commServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Log.i(TAG, "Comm. service connected.");
			// Taking the instance straight from the LocalBinder works because the service runs in
			// the same process, so the service object itself is returned rather than a proxy.
			commService = ((PlaybackService.LocalBinder)iBinder).getInstance();

			commService.getSessionClient().getStatusFeed().observe(MainActivity.this, status -> {
				Log.i(TAG, "Comm status update: " + status);
				updateUI(status);
				// On LOADED, the project's beacons-mode flag decides what happens. If set, the job
				// is started once (when it is not already running) and is then handed the current
				// playlist every time. If not set, the job is stopped.
				if (status.equals(PlaylistLoadStatus.LOADED)) {
					Playlist playlist = commService.getSessionClient().getPlaylist();
					if (playlist.getProject().getGuidance().isEnableBeaconsMode()) {
						if (!commService.getBeaconsService().isJobStarted()) {
							commService.getBeaconsService().startBackgroundJob(createBeaconManagerNotification(), playlist);
						}
						commService.getBeaconsService().updatePlaylist(playlist);
					} else {
						commService.getBeaconsService().stopBackgroundJob();
					}
					Log.i(TAG, "Starting beacons service job.");
				}
			});
			commService.getSessionClient().getProgressFeed().observe(MainActivity.this, progress -> {
				Log.d(TAG, "Progress: " + progress.completed + "/" + progress.all);
				// With a known total, the bar becomes determinate. For example, 3 of 12 sets max
				// 12 and progress 3. A total of 0 or less switches the bar back to indeterminate
				// and leaves its text unchanged.
				if (progress.all > 0) {
					progressBar.setIndeterminate(false);
					progressBar.setMin(0);
					progressBar.setMax(progress.all);
					progressBar.setProgress(progress.completed, false);
					progressBarText.setText(progress.progressMessage);
				} else {
					progressBar.setIndeterminate(true);
				}
			});
			commService.getCommStatusFeed().observe(MainActivity.this, status -> {
				Log.i(TAG, "Comm status -> " + status);
				// Only DISCONNECTED triggers an action; every other communication status is just
				// logged.
				if (status.equals(CommunicationStatus.DISCONNECTED)) {
					initScreenOn();
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The framework calls this when the service's process dies, not when unbindService
			// runs.
			commService = null;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		wp2pReceiver = new WP2PBroadcastReceiver();
		// Registered while the activity is in the foreground, so P2P broadcasts are received only
		// between onResume and onPause.
		registerReceiver(wp2pReceiver, wp2pIntentFilter);
	}

	/* unregister the broadcast receiver */
	@Override
	public void onPause() {
		super.onPause();
		// Has to match the registration in onResume. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(wp2pReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "OnDestroy");
		// Bound only once the permission check has passed.
		if (commService != null) {
			unbindService(commServiceConn);
		}
	}

	private static final String BM_CHANNEL_ID = "lt.allevel.android.rp.player.bluetooth.BeaconManager";
	/**
	 * Creates the channel if it does not exist yet, then builds the notification that the beacon
	 * job is started with. Tapping the notification reopens this activity.
	 */
	private Notification createBeaconManagerNotification() {
		NotificationManager manager = getSystemService(NotificationManager.class);

		// Checking by ID means the channel is created only once. Later calls reuse it along with
		// any settings the user has changed.
		if (manager != null && manager.getNotificationChannel(BM_CHANNEL_ID) == null) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(BM_CHANNEL_ID,"Remote player beacon scanner", importance);
			manager.createNotificationChannel(channel);
		}

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// PendingIntents must declare mutability from API 31, and this one never needs changing.
		PendingIntent pendingIntent =
				PendingIntent.getActivity(this, 0, notificationIntent,
						PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, BM_CHANNEL_ID)
				.setContentTitle("Remote player bluetooth active")
				.setContentText("Currently remote player scanning for beacons in background")
				.setContentIntent(pendingIntent)
				.build();
	}

	/**
	 * Keeps the screen on, wakes it, shows this window over the lock screen, and asks the system
	 * to dismiss the keyguard. Only success is logged; failure and cancellation use the callback's
	 * default no-op.
	 */
	private void initScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setTurnScreenOn(true);
		setShowWhenLocked(true);
		KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
		keyguardManager.requestDismissKeyguard(MainActivity.this, new KeyguardManager.KeyguardDismissCallback() {
			@Override
			public void onDismissSucceeded() {
				Log.i(TAG, "Keyguard dismiss succeed");
			}
		});
	}

	/**
	 * Registers with the Wi-Fi P2P framework on the main looper, so the listeners of later calls
	 * on this channel run on the main thread. A disconnection is only logged, and the channel is
	 * not recreated.
	 */
	private void createChannel() {
		Log.i("WP2P", "Create channel...");
		WifiP2pManager mWPM = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		wp2pChannel = mWPM.initialize(this, getMainLooper(), new WifiP2pManager.ChannelListener() {
			@Override
			public void onChannelDisconnected() {
				Log.i("WP2P", "Channel disconnected.");
			}
		});
	}

	/**
	 * Replaces the device's local P2P services with a single DNS-SD record. Once that record is
	 * added, it starts a thread that runs peer discovery every 30 seconds.
	 */
	private void startRegistration() {
		Log.i("WP2P", "Starting service registration...");
		final WifiP2pManager mWPM = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

		Map<String, String> record = new HashMap<String, String>();
		record.put("listenport", String.valueOf(8082));
		// The buddyname value gets a random suffix from 0 to 999. For example, Math.random()
		// returning 0.4567 becomes 456.7, which the int cast truncates to 456.
		record.put("buddyname", "John Doe" + (int) (Math.random() * 1000));
		record.put("available", "visible");

		// The record is advertised under the instance name _test with the service type
		// _presence._tcp.
		final WifiP2pDnsSdServiceInfo serviceInfo =
				WifiP2pDnsSdServiceInfo.newInstance("_test", "_presence._tcp", record);
		try {
			// Clearing first keeps repeated calls from stacking registrations. addLocalService
			// runs only inside this onSuccess, so a failed clear, whose callback is empty,
			// registers nothing.
			mWPM.clearLocalServices(wp2pChannel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					Log.i("WP2P", "Local services cleared.");
					mWPM.addLocalService(wp2pChannel, serviceInfo, new WifiP2pManager.ActionListener() {
						@Override
						public void onSuccess() {
							Log.i("WP2P", "Service announcement created.");

							// The loop sleeps before its first call, so the first discovery starts
							// 30 seconds after registration. An interrupt ends the loop after
							// logging.
							Thread serviceRunner = new Thread("service broadcast runner") {
								@Override
								public void run() {
									try {
										//noinspection InfiniteLoopStatement
										while (true) {
											Thread.sleep(30 * 1000);
											mWPM.discoverPeers(wp2pChannel, new WifiP2pManager.ActionListener() {
												@Override
												public void onSuccess() {
													Log.i("WP2P", "Discover peers -> called.");
												}

												@Override
												public void onFailure(int code) {
													Log.e("WP2P", "Discover peers -> FAILED.");
												}
											});
										}
									} catch (InterruptedException e) {
										Log.e(TAG, e.getMessage(), e);
									}
								}
							};
							serviceRunner.start();
						}

						@Override
						public void onFailure(int errorCode) {
							String errStr;
							// Maps the failure codes that WifiP2pManager uses (ERROR 0,
							// P2P_UNSUPPORTED 1, BUSY 2) to names, and any other code to UNKNOWN.
							switch (errorCode) {
								case 0: errStr = "ERROR"; break;
								case 1: errStr = "UNSUPPORTED"; break;
								case 2: errStr = "BUSY"; break;
								default: errStr = "UNKNOWN"; break;
							}
							Log.e("WP2P", "Service announcement failed: " + errStr);
						}
					});
				}

				@Override
				public void onFailure(int i) {

				}
			});
		} catch (SecurityException sec) {
			Log.e("WP2P", "Security exception: " + sec.getMessage(), sec);
		}
	}

	@SuppressLint("MissingPermission")
	private void discoverService() {
		Log.i("WP2P", "Discover service started...");
		final WifiP2pManager mWPM = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

		WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
			@Override
			public void onDnsSdTxtRecordAvailable( String fullDomain, Map record, WifiP2pDevice device) {
				Log.i("WP2P", "DnsSdTxtRecord available -" + record.toString());
			}
		};

		WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
			@Override
			public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice resourceType) {
				Log.i("WP2P", "onBonjourServiceAvailable " + instanceName);
			}
		};

		// The listeners belong to the channel, so responses from every later discoverServices call
		// on wp2pChannel arrive in them.
		mWPM.setDnsSdResponseListeners(wp2pChannel, servListener, txtListener);

		Thread rdTask = new Thread("Service discovery sender") {
			@Override
			public void run() {
				//noinspection InfiniteLoopStatement
				while (true) {
					doDiscoverServices();
					try {
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {
						throw new RuntimeException();
					}
				}
			}
		};
		rdTask.start();
	}

	@SuppressLint("MissingPermission")
	private void doDiscoverServices() {
		Log.i("WP2P", "Re-discover services..");
		final WifiP2pManager mWPM = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

		final WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
		mWPM.removeServiceRequest(wp2pChannel, serviceRequest, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Log.i("WP2P", "Service req removed OK");
				mWPM.addServiceRequest(wp2pChannel, serviceRequest, new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {
						Log.i("WP2P", "Service request sent.");
						// Catches only what discoverServices throws synchronously on this callback
						// thread.
						try {
							mWPM.discoverServices(wp2pChannel, new WifiP2pManager.ActionListener() {
								@Override
								public void onSuccess() {
									Log.i("WP2P", "Service discovery request sent OK");
								}

								@Override
								public void onFailure(int errorCode) {
									String errStr;
									switch (errorCode) {
										case 0: errStr = "ERROR"; break;
										case 1: errStr = "UNSUPPORTED"; break;
										case 2: errStr = "BUSY"; break;
										default: errStr = "UNKNOWN"; break;
									}
									Log.e("WP2P", "Service discovery request failed: " + errStr);
								}
							});
						} catch (SecurityException sec) {
							Log.e("WP2P", "Security exception: " + sec.getMessage(), sec);
						}
					}

					@Override
					public void onFailure(int errorCode) {
						String errStr;
						switch (errorCode) {
							case 0: errStr = "ERROR"; break;
							case 1: errStr = "UNSUPPORTED"; break;
							case 2: errStr = "BUSY"; break;
							default: errStr = "UNKNOWN"; break;
						}
						Log.e("WP2P", "Service request failed: " + errStr);
					}
				});
			}

			@Override
			public void onFailure(int i) {

			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult: " + requestCode);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (storagePermissionChecker != null) {
			storagePermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
			storagePermissionChecker = null;
		}
	}

	/**
	 * Has to run before any display method or feed observer, since they all use these view fields.
	 * The retry button calls the service directly, so it relies on the binding having been made.
	 */
	private void initUI() {
		setContentView(R.layout.activity_main);
		topPanelFragment = findViewById(R.id.topPanelFragment);
		progressPanel = findViewById(R.id.progressPanel);
		loadProgressText = findViewById(R.id.loadProgressText);
		progressBar = findViewById(R.id.progressBar);
		progressBarText = findViewById(R.id.progressBarText);
		progressRetryBtn = findViewById(R.id.progressRetryBtn);
		projectListFragment = findViewById(R.id.projectListFragment);
		qrCodeScannerFragment = findViewById(R.id.qrCodeScannerFragment);
		playerInitFragment = findViewById(R.id.playerInitFragment);

		progressRetryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commService.retryLoadPlaylist();
			}
		});
	}

	/**
	 * Maps each load status to one screen, with INIT and LOCAL_PROJECTS_LOADED sharing the project
	 * list. Any other status leaves the current panels unchanged.
	 */
	private void updateUI(PlaylistLoadStatus status) {
		Log.i(TAG, "updateUI: " + status);
		switch (status) {
			case INIT:
			case LOCAL_PROJECTS_LOADED:
				displayProjectList();
				break;
			case NO_PLAYLIST:
				displayQRScanner();
				break;
			case LOADING:
				displayLoadingPlaylist(true);
				break;
			case LOADED:
				displaySelectSettings();
				break;
			case LOAD_ERROR:
				displayLoadError();
				break;
			default:
				break;
		}
	}

	/**
	 * Matches the project-list state, except that the project list is hidden too.
	 */
	private void displayNone() {
		topPanelFragment.setVisibility(View.VISIBLE);
		progressPanel.setVisibility(View.GONE);
		loadProgressText.setText("Loading playlist...");
		progressBar.setVisibility(View.GONE);
		progressBar.setIndeterminate(true);
		progressRetryBtn.setVisibility(View.INVISIBLE);
		qrCodeScannerFragment.setVisibility(View.GONE);
		playerInitFragment.setVisibility(View.GONE);

		projectListFragment.setVisibility(View.GONE);
	}

	private void displayProjectList() {
		Log.d(TAG, "Showing projects list");

		topPanelFragment.setVisibility(View.VISIBLE);
		progressPanel.setVisibility(View.GONE);
		loadProgressText.setText("Loading playlist...");
		progressBar.setVisibility(View.GONE);
		progressBar.setIndeterminate(true);
		progressRetryBtn.setVisibility(View.INVISIBLE);
		qrCodeScannerFragment.setVisibility(View.GONE);
		playerInitFragment.setVisibility(View.GONE);

		projectListFragment.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the progress panel with an indeterminate bar. The progress feed observer switches the
	 * bar to determinate once a positive total arrives.
	 */
	private void displayLoadingPlaylist(boolean loadedFromServer) {
		topPanelFragment.setVisibility(View.VISIBLE);
		progressPanel.setVisibility(View.VISIBLE);
		loadProgressText.setText("Loading playlist...");
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
		progressRetryBtn.setVisibility(View.INVISIBLE);
		qrCodeScannerFragment.setVisibility(View.GONE);
		playerInitFragment.setVisibility(View.GONE);

		projectListFragment.setVisibility(View.GONE);
	}

	/**
	 * Changes only the five panel containers and leaves the progress texts, bar and retry button
	 * as they were.
	 */
	private void displayQRScanner() {
		topPanelFragment.setVisibility(View.GONE);
		progressPanel.setVisibility(View.GONE);
		qrCodeScannerFragment.setVisibility(View.VISIBLE);
		playerInitFragment.setVisibility(View.GONE);
		projectListFragment.setVisibility(View.GONE);
	}

	/**
	 * No playlist, translations disabled, a null language list or an empty one (size 0) all skip
	 * the language step, so the player starts at once. Otherwise the language fragment is shown,
	 * and each emission of the selected-language feed moves on. Because LiveData gives its current
	 * value to a new observer, a language that is already selected fires at once.
	 */
	private void displaySelectSettings() {
		topPanelFragment.setVisibility(View.VISIBLE);
		progressPanel.setVisibility(View.GONE);
		qrCodeScannerFragment.setVisibility(View.GONE);
		projectListFragment.setVisibility(View.GONE);

		Log.i(TAG, "Playlist mode: " + commService.getPlayListMode());

		Playlist playlist = commService.getSessionClient().getPlaylist();
		if (playlist == null
				|| !playlist.isTranslationsEnabled()
				|| playlist.getLanguages() == null
				|| playlist.getLanguages().size() <= 0) {
			Log.i(TAG, "Playlist loaded -> skipping player settings as no custom settings available");
			commService.selectLanguage("", false); // workaround to be able to proceed to the next step
			displayPlayerAction();
		} else {
			Log.i(TAG, "Playlist loaded -> select player language settings");
			playerInitFragment.setVisibility(View.VISIBLE);
			commService.getSelectedLangFeed().observe(this, (status) -> {
				Log.i(TAG, "Language selected: " + status);
				displayPlayerAction();
			});
		}
	}

	/**
	 * Hands off to the activity for the playlist mode and finishes this one, so Back from that
	 * activity does not return here. A mode other than GUIDE, AUDIENCE or MONITORING throws.
	 */
	private void displayPlayerAction() {
		topPanelFragment.setVisibility(View.VISIBLE);
		progressPanel.setVisibility(View.GONE);
		playerInitFragment.setVisibility(View.GONE);
		projectListFragment.setVisibility(View.GONE);

		Intent i;
		PlaylistMode playListMode = commService.getPlayListMode();
		if (playListMode.equals(PlaylistMode.GUIDE)) {
			Log.i(TAG, "Starting guided mode activity...");
			i = new Intent(this, ControllerActivity.class);
		} else if (playListMode.equals(PlaylistMode.AUDIENCE)) {
			Log.i(TAG, "Starting audience mode activity...");
			i = new Intent(this, PlayerActivity.class);
		} else if (playListMode.equals(PlaylistMode.MONITORING)) {
			Log.i(TAG, "Starting monitoring mode activity...");
			i = new Intent(this, MonitorActivity.class);
		} else {
			throw new RuntimeException("Invalid playlist mode: " + playListMode);
		}

		startActivity(i);
		finish();
	}

	/**
	 * Shows the failure message with the retry button, whose click asks the service to load the
	 * playlist again. INVISIBLE keeps the top panel's space in the layout, unlike GONE.
	 */
	private void displayLoadError() {
		topPanelFragment.setVisibility(View.INVISIBLE);
		progressPanel.setVisibility(View.VISIBLE);
		loadProgressText.setText("Failed to load playlist data.");
		progressBar.setVisibility(View.INVISIBLE);
		progressRetryBtn.setVisibility(View.VISIBLE);
		qrCodeScannerFragment.setVisibility(View.GONE);
		playerInitFragment.setVisibility(View.GONE);

		projectListFragment.setVisibility(View.GONE);
	}
}
