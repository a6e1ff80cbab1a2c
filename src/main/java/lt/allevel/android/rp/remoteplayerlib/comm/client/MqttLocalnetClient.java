package lt.allevel.android.rp.remoteplayerlib.comm.client;

import android.app.Service;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.util.Log;
import java.net.Inet6Address;

import lt.allevel.android.rp.remoteplayerlib.comm.client.discovery.DiscoveredService;
import lt.allevel.android.rp.remoteplayerlib.comm.client.discovery.DnsSdServiceDiscoverer;

/**
 * Connects to a broker on localhost, or to one found on the local network through DNS-SD.
 */
public class MqttLocalnetClient
    extends MqttClient
{
    protected DnsSdServiceDiscoverer discoverer;
    protected long lastWifiScanInit = 0;
    protected boolean useLocalhost;

    public MqttLocalnetClient (final Service service, final boolean useLocalhost)
    {
        // The URL stays null until discovery finds a broker, unless localhost is used.
        super (service, null);

        this.useLocalhost = useLocalhost;
        this.tag = "MqttClientLocal";

        if (useLocalhost)
            this.mqttUrl = "tcp://localhost:1883";
    }

    @Override
    protected synchronized void connectToMqtt()
    {
        // With no URL yet, another attempt is scheduled, which also starts discovery.
        if (this.mqttUrl == null)
        {
            Log.i (tag, "Cancel connect attempt - no URL");
            reconnectMqtt();
        }
        else
        {
            super.connectToMqtt();
        }
    }

    @Override
    protected synchronized void reconnectMqtt()
    {
        // Discovery starts before every retry, but only one discoverer runs at a time. A localhost
        // client keeps its URL and searches for no other broker.
        if (!useLocalhost)
            initDiscovery();
        super.reconnectMqtt();
    }

    protected void initDiscovery()
    {
        if (discoverer == null)
        {
            discoverer = new DnsSdServiceDiscoverer(
                    (NsdManager) service.getSystemService(Service.NSD_SERVICE),
                    (WifiManager) service.getSystemService(Service.WIFI_SERVICE)
            );

            // The callbacks run on discovery's thread, so they write under this client's lock.
            discoverer.findServices().thenAccept((DiscoveredService discoveredService) -> {
                synchronized (this) {
                    // An IPv6 address goes in brackets, as a URL needs.
                    String host = discoveredService.getHost().getHostAddress();
                    mqttUrl = "tcp://" + (discoveredService.getHost() instanceof Inet6Address ? "[" + host + "]" : host) + ":" + discoveredService.getPort();
                    Log.i (tag, "Discovered local MQ broker at " + mqttUrl);
                    // The discoverer is cleared so that a later failure can start a new search.
                    discoverer = null;
                }
            }).exceptionally (error -> {
                synchronized (this) {
                    // A search that failed is dropped too, so the next retry starts a new one.
                    discoverer = null;
                }
                return null;
            });
        }
    }
}
