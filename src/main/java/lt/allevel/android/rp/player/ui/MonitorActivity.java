/*
 * Shows the monitor layout in a FullScreenActivity, calling initFullscreen(false) before the
 * content view is set.
 */
package lt.allevel.android.rp.player.ui;

import android.os.Bundle;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.ui.theme.FullScreenActivity;

public class MonitorActivity extends FullScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFullscreen(false);

        // Init UI
        setContentView(R.layout.activity_monitor);
    }
}
