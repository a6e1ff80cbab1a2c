/*
 * Receives broadcast intents and only logs each one at info level, changing no state.
 */
package lt.allevel.android.rp.player.comm.wp2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WP2PBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WP2P";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "WP2P intent: " + intent);
    }
}
