/*
 * Runs as a foreground media-playback service that owns one playback session. onCreate builds the
 * session client, player, control service, beacon scanner and BLE effectors, and bound activities
 * reach them through LocalBinder. Playlist loads go through sessionClient with loadListener, which
 * records the playlist and its mode. When the playlist data arrives and the project enables manual
 * mode, MQTT clients for the local network and a remote broker start on the channel's commands
 * topic. selectLanguage runs after the mode is known: in guide mode it starts a local broker and
 * the control service, then it initialises the player.
 */
package lt.allevel.android.rp.player.comm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import lt.allevel.android.rp.player.MainActivity;
import lt.allevel.android.rp.player.beacons.BeaconsService;
import lt.allevel.android.rp.player.comm.broker.MQBrokerService;
import lt.allevel.android.rp.player.comm.player.PlayCtrlService;
import lt.allevel.android.rp.player.comm.sender.MQSender;
import lt.allevel.android.rp.player.comm.sender.MultiSender;
import lt.allevel.android.rp.player.effectors.BleEffectorsService;
import lt.allevel.android.rp.remoteplayerlib.comm.PlaylistMode;
import lt.allevel.android.rp.remoteplayerlib.comm.client.MqttClient;
import lt.allevel.android.rp.remoteplayerlib.comm.client.MqttLocalnetClient;
import lt.allevel.android.rp.remoteplayerlib.comm.model.LocalProjectsList;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlLoadProgressListener;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlaylistLoadStatus;
import lt.allevel.android.rp.remoteplayerlib.comm.model.ProjectsLoadProgressListener;
import lt.allevel.android.rp.remoteplayerlib.comm.model.SessionClient;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerService;
import lt.allevel.android.rp.remoteplayerlib.comm.receiver.MQReceiver;
import lt.allevel.android.rp.remoteplayerlib.comm.receiver.MultiReceiver;

public class PlaybackService extends Service {
    private static final String TAG = "PlaybackService";
    private static final String CHANNEL_ID = "lt.allevel.android.rp.player.comm.PlaybackService";
    private static final int ONGOING_NOTIFICATION_ID = 4077;

    /**
     * Created in onCreate and returned by every onBind, so all bound clients share this one
     * service instance.
     */
    protected LocalBinder binder;
    protected SessionClient sessionClient;
    protected PlayCtrlService ctrlService;
    protected PlayerService playerService;
    protected BeaconsService beaconsService;
    /**
     * Null until selectLanguage runs, which sets it together with selectedLangRtl.
     */
    protected String selectedLangCode = null;
    protected boolean selectedLangRtl = false;
    /**
     * Stays null until loadListener.onPlaylistLoaded sets it from the loaded playlist; isGuideMode
     * reads it.
     */
    protected PlaylistMode playListMode;

    /**
     * Last playlist delivered to loadListener; onPlDataLoaded reads its project guidance and
     * passes it to the BLE effectors.
     */
    protected Playlist playlist = null;

    /**
     * The MQTT pieces below are replaced on each startMQClients call, and stopMQClients stops the
     * clients and combined receiver of the previous set.
     */
    protected MQReceiver remoteMqReceiver;
    protected MQReceiver localMqReceiver;
    protected MQSender remoteMqSender;
    protected MQSender localMqSender;
    protected MqttLocalnetClient localMqClient;
    protected MqttClient remoteMqClient;
    protected MultiReceiver multiReceiver;
    protected MQBrokerService mqBroker;
    protected BleEffectorsService bleEffectorsService;

    /**
     * Written with postValue, which may be called from any thread; observers get the values on the
     * main thread.
     */
    protected MutableLiveData<CommunicationStatus> commStatusFeed = new MutableLiveData<>();
    protected MutableLiveData<String> selectedLangFeed = new MutableLiveData<>();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Binding service to " + intent.getComponent());
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built first so that onBind, which can run right after onCreate, has a binder to return.
        binder = new LocalBinder(this);
        ctrlService = new PlayCtrlService();
        playerService = new PlayerService(this);
        sessionClient = new SessionClient(this);

        Log.d(TAG, "Service created");
        // Below Android 13 the two-argument form is used; from Android 13 on, the service passes
        // the media playback foreground type explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            this.startForeground(ONGOING_NOTIFICATION_ID, createNotification());
        } else {
            this.startForeground(ONGOING_NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
        sessionClient.init();
        // Both the loaded list and any load error are ignored here.
        sessionClient.loadLocalProjectsList(new ProjectsLoadProgressListener() {
            @Override
            public void onProjectsListLoaded(LocalProjectsList localProjectsList) {
                // noop
            }

            @Override
            public void onProjectsListLoadError(Throwable err) {
                // noop
            }
        });
        // The beacon service must exist before the player is wired to it and before the BLE
        // effectors, which take the player, the beacon service and the Bluetooth manager.
        beaconsService = new BeaconsService(this);
        playerService.setBeaconsSignalReceiver(beaconsService);
        bleEffectorsService = new BleEffectorsService(this, playerService, beaconsService, getSystemService(BluetoothManager.class));
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Exiting comm. service...");
        // The MQ clients and broker are stopped before the session and player are destroyed; each
        // step is null-guarded because the broker and clients are only created after a playlist
        // load or a language choice.
        stopMQClients();
        if (mqBroker != null) {
            mqBroker.stop();
        }
        if (sessionClient != null) {
            sessionClient.destroy();
        }
        if (playerService != null) {
            playerService.destroy();
        }
        if (ctrlService != null) {
            ctrlService.destroy();
        }
        if (beaconsService != null) {
            beaconsService.stopBackgroundJob();
        }
        if (bleEffectorsService != null) {
            bleEffectorsService.destroy();
        }
        super.onDestroy();
    }

    public void loadPlaylist(String channelUrlId) {
        sessionClient.loadPlaylist(channelUrlId, loadListener);
    }

    /**
     * Reloads only when the session reports LOAD_ERROR; in any other status the call does nothing.
     */
    public void retryLoadPlaylist() {
        if (sessionClient.getStatus().equals(PlaylistLoadStatus.LOAD_ERROR)) {
            sessionClient.reloadPlaylist(loadListener);
        }
    }

    /**
     * Persists the channel and mode in the session client, then loads that channel's playlist
     * through the shared loadListener.
     */
    public void storeChannelUrlId(String channelUrlId, PlaylistMode playlistMode) {
        sessionClient.storeChannelUrlId(channelUrlId, playlistMode);
        sessionClient.loadPlaylist(channelUrlId, loadListener);
    }

    /**
     * A previous broker is stopped first, so a second language selection does not start another
     * broker on the same port.
     */
    private void startMQBroker() {
        if (mqBroker != null) {
            mqBroker.stop();
        }
        mqBroker = new MQBrokerService(this);
        mqBroker.start();
    }

    /** Stops the MQTT clients and the connection watch of an earlier start, if any. */
    private void stopMQClients() {
        if (localMqClient != null) {
            localMqClient.stop();
        }
        if (remoteMqClient != null) {
            remoteMqClient.stop();
        }
        if (multiReceiver != null) {
            multiReceiver.stop();
        }
    }

    private void startMQClients(String topicToListen) {
        Log.i(TAG, "Starting local net MQ client...");
        // Stopping first means a repeated playlist-data load does not leave the earlier clients
        // running.
        stopMQClients();
        localMqClient = new MqttLocalnetClient(this, isGuideMode());
        if (isGuideMode()) {
            // The guide's local broker lets only its own sender publish.
            localMqClient.setCredentials(MQBrokerService.SENDER_USER, MQBrokerService.SENDER_PASSWORD.toCharArray());
        }
        localMqClient.start(topicToListen);

        // The remote broker URL comes from the rp.remote.broker.url system property, with a fixed
        // fallback when it is unset.
        remoteMqClient = new MqttClient(this, System.getProperty("rp.remote.broker.url", "tcp://broker.example:18083"));
        remoteMqClient.start(topicToListen);

        // Only in guide mode does the control service get a sender, a MultiSender wrapping both
        // the local and the remote sender.
        if (isGuideMode()) {
            localMqSender = new MQSender(localMqClient);
            remoteMqSender = new MQSender(remoteMqClient);
            ctrlService.setSender(new MultiSender(localMqSender, remoteMqSender));
        }

        // Each client feeds its own MQReceiver, and MultiReceiver combines the remote and local
        // receivers into the one receiver the player listens to.
        localMqReceiver = new MQReceiver();
        localMqClient.setMessagesConsumer(localMqReceiver);

        remoteMqReceiver = new MQReceiver();
        remoteMqClient.setMessagesConsumer(remoteMqReceiver);

        multiReceiver = new MultiReceiver(this, remoteMqReceiver, localMqReceiver);
        multiReceiver.setConnListener(new MultiReceiver.ConnectionListener() {
            @Override
            public void onConnected() {
                commStatusFeed.postValue(CommunicationStatus.CONNECTED);
            }

            @Override
            public void onDisconnected() {
                commStatusFeed.postValue(CommunicationStatus.DISCONNECTED);
                // On disconnect, if Wi-Fi is on but not associated with a network and the device
                // is not interactive, MainActivity is launched in a new task to wake the device.
                if (isWifiRequiresReconnect() && !isDeviceInteractive()) {
                    Log.i(TAG, "Sending intent to awake device....");
                    Intent wakeUpIntent = new Intent(Intent.CATEGORY_LAUNCHER);
                    wakeUpIntent.setClassName("lt.allevel.android.rp.player", "lt.allevel.android.rp.player.MainActivity");
                    wakeUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(wakeUpIntent);
                }
            }
        });
        playerService.setReceiver(multiReceiver);
    }

    /**
     * Returns true only when Wi-Fi is enabled and the connection info reports network id -1,
     * meaning no associated network; with Wi-Fi disabled it returns false.
     */
    private boolean isWifiRequiresReconnect() {
        WifiManager manager = getSystemService(WifiManager.class);
        boolean isEnabled = manager.isWifiEnabled();
        boolean result = false;
        if (isEnabled) {
            WifiInfo wi = manager.getConnectionInfo();
            Log.d(TAG, "Wifi network id: " + wi.getNetworkId());
            Log.d(TAG, "Wifi network ssid: " + wi.getSSID());
            if ( wi.getNetworkId() == -1) {
                result = true;
            }
        }
        return result;
    }

    private boolean isDeviceInteractive() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Creates the notification channel on first use and reuses it afterwards; the notification's
     * tap opens MainActivity through a PendingIntent with FLAG_IMMUTABLE, which Android 12 and
     * later require.
     */
    private Notification createNotification() {
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr != null) {
            NotificationChannel channel = mgr.getNotificationChannel(CHANNEL_ID);
            if (channel == null) {
                channel = new NotificationChannel(CHANNEL_ID, "Remote player broadcaster channel", NotificationManager.IMPORTANCE_DEFAULT);
                mgr.createNotificationChannel(channel);
            }
        }
        PendingIntent mainIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Remote player broadcasting")
                .setContentText("Currently remote player broadcasting audio in background")
                .setContentIntent(mainIntent)
                .build();
    }

    public boolean isGuideMode() {
        return playListMode.equals(PlaylistMode.GUIDE);
    }

    public String getSelectedLangCode() {
        return selectedLangCode;
    }

    public boolean isSelectedLangRtl() {
        return selectedLangRtl;
    }

    /**
     * The language is stored first so playerService.init receives it; in guide mode the broker is
     * restarted and the control service is initialised with the session's playlist before the
     * player.
     */
    public void selectLanguage(String langCode, boolean isRTL) {
        selectedLangCode = langCode;
        selectedLangRtl = isRTL;

        if (isGuideMode()) {
            startMQBroker();
            ctrlService.init(sessionClient.getPlaylist());
        }

        playerService.init(sessionClient.getChannelUrl(), sessionClient.getPlaylist(), selectedLangCode, selectedLangRtl);
        selectedLangFeed.postValue(langCode);
    }


    /**
     * Handed to bound clients; getInstance gives direct access to the running service, which works
     * only for clients in the same process.
     */
    public static class LocalBinder extends Binder {
        private final PlaybackService instance;

        private LocalBinder(PlaybackService service) {
            instance = service;
        }

        public PlaybackService getInstance() {
            return instance;
        }


    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public PlayCtrlService getCtrlService() {
        return ctrlService;
    }

    public PlayerService getPlayerService() {
        return playerService;
    }

    public MutableLiveData<CommunicationStatus> getCommStatusFeed() {
        return commStatusFeed;
    }

    public MutableLiveData<String> getSelectedLangFeed() {
        return selectedLangFeed;
    }

    public BeaconsService getBeaconsService() {
        return beaconsService;
    }

    public PlaylistMode getPlayListMode() {
        return playListMode;
    }

    /**
     * Shared by loadPlaylist, retryLoadPlaylist and storeChannelUrlId; load errors are ignored, so
     * after a failure playlist and mode keep their previous values.
     */
    public PlLoadProgressListener loadListener = new PlLoadProgressListener() {
        @Override
        public void onPlaylistLoaded(Playlist playlist, PlaylistMode mode) {
            PlaybackService.this.playlist = playlist;
            PlaybackService.this.playListMode = mode;
        }

        @Override
        public void onPlaylistLoadError(Throwable err) {
            // noop
        }

        @Override
        public void onPlDataLoaded() {
            // Manual mode in the project's guidance decides whether MQTT clients start, on topic
            // RP/ plus the channel URL plus /commands, e.g. channel abc gives RP/abc/commands; the
            // BLE effectors are initialised with the playlist either way.
            if (playlist.getProject().getGuidance().isEnableManualMode()) {
                startMQClients("RP/" + sessionClient.getChannelUrl() + "/commands");
            }
            bleEffectorsService.init(playlist);
        }

        @Override
        public void onPlDataLoadError(Throwable err) {
            // noop.

        }
    };
}
