/*
 * Fans one update out to several senders in array order. One sender throwing does not stop the
 * others, and an error is logged only when none succeeded.
 */
package lt.allevel.android.rp.player.comm.sender;

import android.util.Log;

import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public class MultiSender implements Sender {
    protected Sender[] senders;

    public MultiSender(Sender... senders) {
        this.senders = senders;
    }

    public void sendUpdate(PlayerStatusUpdate update) {
        boolean ok = false;
        Throwable lastErr = null;
        for (int i = 0; i < senders.length; i++) {
            try {
                senders[i].sendUpdate(update);
                ok = true;
            } catch (Throwable e) {
                lastErr = e;
                Log.w("MultiSender", "One of sender fail: " + lastErr.getMessage());
            }
        }
        // With an empty senders array, ok stays false and lastErr stays null, so the placeholder
        // error is logged.
        if(!ok) {
            if(lastErr == null)
                lastErr = new RuntimeException("Unknown error");
            Log.e("MultiSender", "All senders failed. Last error here: " + lastErr.getMessage(), lastErr);
        }
    }
}
