/*
 * Runs an embedded Moquette MQTT broker on port 1883 for devices on the local network and
 * advertises it over DNS-SD as an _mqtt._tcp service. start takes a Wi-Fi lock, starts the server
 * from an in-memory config with an authenticator and policy that let only SENDER_USER publish,
 * then registers with NSD and takes a multicast lock. stop undoes all three whether or not the
 * server stops cleanly, and a failed start calls stop so anything taken before the failure is
 * released. The lock and NSD helpers are synchronized because they share fields with an NSD
 * callback that clears the listener.
 */
package lt.allevel.android.rp.player.comm.broker;

import android.app.Service;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import io.moquette.broker.Server;
import io.moquette.broker.config.IResourceLoader;
import io.moquette.broker.config.ResourceLoaderConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;

import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class MQBrokerService {

    private static final String TAG = "MQBrokerService";
    /**
     * Any client may connect and subscribe, but only this user may publish: the guide's own sender,
     * with a password made in this process and known only to it.
     */
    public static final String SENDER_USER = "rp-guide";
    /**
     * PlaybackService hands this password to its local MQTT client in guide mode; each new process
     * gets a different value.
     */
    public static final String SENDER_PASSWORD = UUID.randomUUID().toString();
    protected final Service service;
    protected Server server;
    /**
     * Held from start until stop; the multicast lock and NSD listener below are set by
     * registerServiceToNsd and cleared by unregisterServiceFromNsd.
     */
    protected WifiManager.WifiLock wifiLock = null;
    protected WifiManager.MulticastLock multicastLock = null;
    protected NsdManager.RegistrationListener nsdRegistrationListener = null;

    public MQBrokerService(Service svc) {
        this.service = svc;
    }

    public void start() {
        acquireWifiLock();
        try {
            // Serves the same config text for every resource name, so the broker reads no config
            // file.
            final IResourceLoader memoryLoader = new IResourceLoader() {

                @Override
                public Reader loadDefaultResource() {
                    return getResource();
                }

                @Override
                public Reader loadResource(String s) {
                    return getResource();
                }

                @Override
                public String getName() {
                    return "default";
                }

                protected Reader getResource() {
                    // Listens on all interfaces at port 1883, the same port advertised over NSD,
                    // so the two must stay in sync.
                    final String configBody = "port 1883\nhost 0.0.0.0\nallow_anonymous true\nimmediate_buffer_flush true\n";
                    return new StringReader(configBody);
                }
            };
            final ResourceLoaderConfig memoryConfig = new ResourceLoaderConfig(memoryLoader);
            server = new Server();
            final IAuthenticator senderOnly = new IAuthenticator() {
                @Override
                public boolean checkValid(String clientId, String username, byte[] password) {
                    return SENDER_USER.equals(username) && password != null
                            && MessageDigest.isEqual(SENDER_PASSWORD.getBytes(StandardCharsets.UTF_8), password);
                }
            };
            final IAuthorizatorPolicy senderWrites = new IAuthorizatorPolicy() {
                @Override
                public boolean canWrite(Topic topic, String user, String client) {
                    return SENDER_USER.equals(user);
                }

                @Override
                public boolean canRead(Topic topic, String user, String client) {
                    return true;
                }
            };
            server.startServer(memoryConfig, null, null, senderOnly, senderWrites);
            registerServiceToNsd();
            Log.i(TAG, "MQ broker started at " + server.getPort());
        } catch (Throwable e) {
            Log.e(TAG, "Failed to start MQ broker: " + e.getMessage(), e);
            stop();
        }

    }

    /**
     * The finally block releases the locks and the NSD registration even if stopServer throws, and
     * clearing server makes a later stop skip stopServer.
     */
    public void stop() {
        try {
            if (server != null) {
                server.stopServer();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to stop MQ broker: " + e.getMessage(), e);
        } finally {
            server = null;
            releaseWifiLock();
            unregisterServiceFromNsd();
        }
    }

    protected synchronized void registerServiceToNsd() {
        // Create the NsdServiceInfo object, and populate it.
        NsdServiceInfo serviceInfo = new NsdServiceInfo();

        // The name is subject to change based on conflicts
        // with other services advertised on the same network.
        serviceInfo.setServiceName("RemotePlayer MQTT");
        serviceInfo.setServiceType("_mqtt._tcp");
        serviceInfo.setPort(1883);

        Log.i(TAG, "Registering MQTT service to DNS SD....");

        // The multicast lock is reference-counted and taken once here; unregisterServiceFromNsd
        // releases it once.
        WifiManager wifi = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock(TAG);
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        NsdManager nsdManager = (NsdManager) service.getSystemService(Context.NSD_SERVICE);
        // The listener is kept in a field because unregistering needs the same instance; a
        // registration failure clears it.
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, nsdRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Failed to register MQTT service to DNS SD: errCode=" + errorCode);
                // Not registered, so there is nothing to unregister at stop.
                nsdRegistrationListener = null;
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Failed to unregister MQTT service to DNS SD: errCode=" + errorCode);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
                Log.i(TAG, "MQTT service registered to DNS SD as '" + nsdServiceInfo.getServiceName() + "'");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
                Log.i(TAG, "MQTT service unregistered from DNS SD.");
            }
        });
    }

    protected synchronized void unregisterServiceFromNsd() {
        // Both steps check for null, so this can run after a partial start or more than once.
        if (nsdRegistrationListener != null) {
            NsdManager nsdManager = (NsdManager) service.getSystemService(Context.NSD_SERVICE);
            nsdManager.unregisterService(nsdRegistrationListener);
            nsdRegistrationListener = null;
        }
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }

    }

    protected synchronized void acquireWifiLock() {
        // A lock that exists but is no longer held is released and replaced; a held lock is kept,
        // so repeated starts do not stack acquisitions.
        if (wifiLock == null || !wifiLock.isHeld()) {
            if (wifiLock != null) {
                try {
                    wifiLock.release();
                } catch (Throwable e) {
                    // noop
                }
            }
            Log.i(TAG, "Acquiring WiFi lock...");
            try {
                WifiManager wifi = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    // WIFI_MODE_FULL keeps the Wi-Fi radio active while the broker runs.
                    wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "mqtt broker lock");
                    wifiLock.setReferenceCounted(true);
                    wifiLock.acquire();
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to acquire wifi lock: " + e.getMessage(), e);
            }
        }
    }

    protected synchronized void releaseWifiLock() {
        // Errors from release are ignored, so stop still goes on to unregister from NSD.
        try {
            if (wifiLock != null) {
                wifiLock.release();
                wifiLock = null;
            }
        } catch (Throwable e) {
            // noop
        }
    }
}
