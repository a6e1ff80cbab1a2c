package lt.allevel.android.rp.remoteplayerlib.comm.client.discovery;

import java.net.InetAddress;

/**
 * A service found on the local network: its kind, name and the address it listens on.
 */
public class DiscoveredService {

    /**
     * The kinds of service a discoverer looks for.
     */
    public enum ServiceType {
        LOCAL_MQTT,
    }

    protected ServiceType serviceType;
    protected String serviceName;
    protected InetAddress host;
    protected int port;

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public InetAddress getHost() {
        return host;
    }

    public void setHost(InetAddress host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
