/*
 * Finds an MQTT broker advertised on the local network through Android's DNS-SD service discovery
 * and hands its name, host and port to the caller through a CompletableFuture. findServices
 * acquires a Wi-Fi multicast lock and starts browsing with the shared discoveryListener. Each
 * found service of the MQTT type is resolved, and a resolved service stops discovery and completes
 * the pending future. The stop and failure callbacks release the lock and clear the listener, and
 * a start failure also fails the pending future. pendingFuture and multicastLock are shared
 * between callers and callbacks, guarded by the instance monitor.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.client.discovery;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.concurrent.CompletableFuture;

public class DnsSdServiceDiscoverer implements ServiceDiscoverer {
    public static final String TAG = DnsSdServiceDiscoverer.class.getSimpleName();
    protected final NsdManager nsdManager;
    protected final WifiManager wifiManager;
    /**
     * Used as the browse type and also as a prefix test in onServiceFound, so a reported type that
     * only extends this string still matches.
     */
    private static final String SERVICE_TYPE = "_mqtt._tcp";
    /**
     * Non-null only while discovery holds the lock; set in findServices and cleared by the
     * listener's stop or failure callbacks.
     */
    protected transient WifiManager.MulticastLock multicastLock = null;
    /**
     * The future for the current search, or null when none is pending; repeated findServices calls
     * get this same instance until it is completed or failed.
     */
    protected transient CompletableFuture<DiscoveredService> pendingFuture = null;

    /**
     * The same listener object is passed to discoverServices and stopServiceDiscovery; callbacks
     * that end discovery set this field to null, after which stopFind only logs a warning.
     */
    protected NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Discovery start failed, errCode=" + errorCode);
            CompletableFuture<DiscoveredService> failed;
            // Locks the outer instance, the same monitor that findServices and stopFind hold.
            synchronized (DnsSdServiceDiscoverer.this) {
                // The lock and listener are cleared together, so a second end-of-discovery
                // callback finds the lock null and skips the release.
                if (multicastLock != null) {
                    multicastLock.release();
                    multicastLock = null;
                    discoveryListener = null;
                }
                // Taking and clearing the future under the lock makes the next findServices start
                // a new search instead of returning this failed future.
                failed = pendingFuture;
                pendingFuture = null;
            }
            // Completed outside the monitor, as its callers' callbacks take their own locks.
            if (failed != null) {
                failed.completeExceptionally(new IllegalStateException("Discovery start failed, errCode=" + errorCode));
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Discovery stop failed, errCode=" + errorCode);
            // Same cleanup as a normal stop; a pending future, if any, is left open here.
            synchronized (DnsSdServiceDiscoverer.this) {
                if (multicastLock != null) {
                    multicastLock.release();
                    multicastLock = null;
                    discoveryListener = null;
                }
            }
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.i(TAG, "Discovery started.");
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.i(TAG, "Discovery stopped.");
            // Runs after a successful stopServiceDiscovery, usually triggered through stopFind;
            // this is where the multicast lock is actually released.
            synchronized (DnsSdServiceDiscoverer.this) {
                if (multicastLock != null) {
                    multicastLock.release();
                    multicastLock = null;
                    discoveryListener = null;
                }
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
            Log.i(TAG, "Found service: " + nsdServiceInfo.getServiceType() + " (" + nsdServiceInfo.getServiceName() + ")");
            if (nsdServiceInfo.getServiceType().startsWith(SERVICE_TYPE)) {
                // Each matching service gets its own resolve request; a failed resolve is only
                // logged, so the pending future stays open for another service.
                nsdManager.resolveService(nsdServiceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        Log.i(TAG, "MQTT service resolve failed, errCode=" + errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        Log.i(TAG, "MQTT service resolved: " + serviceInfo.getServiceType() + " (" + serviceInfo.getServiceName() + ") @ " + serviceInfo.getHost() + ":" + serviceInfo.getPort());
                        // Asks discovery to stop before completing the future; stopFind takes the
                        // instance monitor and swallows its own errors, so this callback always
                        // goes on to build the result.
                        stopFind();
                        DiscoveredService discoveredService = new DiscoveredService();
                        discoveredService.setServiceType(DiscoveredService.ServiceType.LOCAL_MQTT);
                        discoveredService.setServiceName(serviceInfo.getServiceName());
                        discoveredService.setHost(serviceInfo.getHost());
                        discoveredService.setPort(serviceInfo.getPort());
                        // Only the first resolution completes the future; clearing the field makes
                        // later resolutions skip this block.
                        if (pendingFuture != null) {
                            pendingFuture.complete(discoveredService);
                            pendingFuture = null;
                        }
                    }
                });
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            Log.i(TAG, "Service lost: " + serviceInfo.getServiceType() + " (" + serviceInfo.getServiceName() + ")");
        }
    };

    /**
     * Both managers come from the caller; nothing starts until findServices is called.
     */
    public DnsSdServiceDiscoverer(NsdManager nsdManager, WifiManager wifiManager) {
        this.nsdManager = nsdManager;
        this.wifiManager = wifiManager;
    }

    @Override
    public synchronized CompletableFuture<DiscoveredService> findServices() {
        // Returning the pending future lets concurrent callers share one search rather than
        // starting a second discovery with the same listener.
        if (pendingFuture != null) {
            return pendingFuture;
        }

        pendingFuture = new CompletableFuture<>();

        // Acquired only when no lock is held. Reference counting with a single acquire means the
        // one release in a callback frees it.
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock(TAG);
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }

        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        return pendingFuture;
    }

    @Override
    public synchronized void stopFind() {
        try {
            if (discoveryListener != null) {
                nsdManager.stopServiceDiscovery(discoveryListener);
            }
            else {
                Log.w(TAG, "stopFind: Cannot stop discovery: already stopped.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "stopFind: Failed to stop DNS SD listener: " + t.getMessage(), t);
        }
    }
}
