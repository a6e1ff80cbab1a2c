/*
 * Contract for an asynchronous search yielding one discovered service, with a way to cancel it.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.client.discovery;

import java.util.concurrent.CompletableFuture;

public interface ServiceDiscoverer {
    CompletableFuture<DiscoveredService> findServices();
    void stopFind();
}
