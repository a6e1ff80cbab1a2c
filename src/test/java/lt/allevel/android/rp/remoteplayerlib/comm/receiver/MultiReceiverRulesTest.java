/*
 * Checks how MultiReceiver picks between receivers and filters sequence numbers, and how Receiver
 * hands updates to subscribers. Feed is a Receiver whose pushes are PLAYLIST updates differing
 * only in seqNum. The subscribers write each seqNum as a string into out, so each assertion
 * compares the exact sequence that got through. Each MultiReceiver test interrupts timeoutMonitor
 * in finally, so its thread stops with the test.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.receiver;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerServiceRulesTest;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

/** MultiReceiver's order (remote first, local as fallback) and its sequence-number checks. */
@RunWith(RobolectricTestRunner.class)
public class MultiReceiverRulesTest {

    /**
     * push sends through sendUpdate; a null seqNum gives an unnumbered update.
     */
    public static class Feed extends Receiver {
        public void push(Integer seqNum) {
            sendUpdate(new PlayerStatusUpdate(PlayerSource.PLAYLIST, true, 0, 0, 0, seqNum));
        }
    }

    @Test
    public void remoteFirstLocalAsFallbackAndSequenceChecks() {
        Feed remote = new Feed();
        Feed local = new Feed();
        // The receiver after the service is the remote one, and the one after it is the fallback.
        MultiReceiver multi = new MultiReceiver(Robolectric.setupService(PlayerServiceRulesTest.Svc.class), remote, local);
        List<String> out = new ArrayList<>();
        multi.subscribe(u -> out.add(String.valueOf(u.seqNum)));
        try {
            local.push(1);            // the remote one has never spoken: local is used
            remote.push(0);           // numbers start above 0
            remote.push(1);
            local.push(2);            // the remote one is alive: local is ignored
            remote.push(1);           // duplicate
            remote.push(2);
            remote.push(null);        // unnumbered updates pass
            // Trace: local 1 passes, remote 0 is dropped, remote 1 passes, local 2 and the
            // repeated remote 1 are dropped, remote 2 passes, null passes; only "1","1","2","null"
            // are recorded.
            assertEquals(Arrays.asList("1", "1", "2", "null"), out);

            // Moving the timestamp back 3000 ms makes remote look silent without waiting.
            multi.receivers[0].lastMessageReceived -= 3000; // the remote one falls silent
            // The expected list shows local 2 dropped and local 3 passed, so local's numbers were
            // tracked while it was ignored.
            local.push(2);            // already seen by local, though ignored then
            local.push(3);
            // After MAX_VALUE, MIN_VALUE is taken as the next number, and local 4 is dropped
            // because remote spoke again.
            remote.push(Integer.MAX_VALUE);
            remote.push(Integer.MIN_VALUE); // the numbers wrap
            local.push(4);            // remote alive again
            assertEquals(Arrays.asList("1", "1", "2", "null", "3", "" + Integer.MAX_VALUE, "" + Integer.MIN_VALUE), out);
        } finally {
            multi.timeoutMonitor.interrupt();
        }
    }

    @Test
    public void aRestartedSenderIsFollowedFromItsFirstNumber() {
        Feed remote = new Feed();
        MultiReceiver multi = new MultiReceiver(Robolectric.setupService(PlayerServiceRulesTest.Svc.class), remote);
        List<String> out = new ArrayList<>();
        multi.subscribe(u -> out.add(String.valueOf(u.seqNum)));
        try {
            // 7 and 8 pass, 1 is taken as a restart, then 2 passes once and its repeat is dropped.
            remote.push(7);
            remote.push(8);
            remote.push(1);           // the guide's app started again: it numbers from 1
            remote.push(2);
            remote.push(2);           // duplicate
            assertEquals(Arrays.asList("7", "8", "1", "2"), out);
        } finally {
            multi.timeoutMonitor.interrupt();
        }
    }

    @Test
    public void aConsumerThatUnsubscribesDuringAnUpdateLeavesTheOthersTheirs() {
        Feed feed = new Feed();
        List<String> out = new ArrayList<>();
        // An anonymous class rather than a lambda, so this is the consumer and it can remove
        // itself.
        feed.subscribe(new java.util.function.Consumer<PlayerStatusUpdate>() {
            @Override
            public void accept(PlayerStatusUpdate u) {
                feed.unsubscribe(this);
            }
        });
        feed.subscribe(u -> out.add("second " + u.seqNum));
        feed.subscribe(u -> out.add("third " + u.seqNum));
        feed.push(1);
        feed.push(2);
        // The first consumer records nothing; the other two still get update 1 despite the removal
        // during dispatch, and the first one no longer gets update 2.
        assertEquals(Arrays.asList("second 1", "third 1", "second 2", "third 2"), out);
    }
}
