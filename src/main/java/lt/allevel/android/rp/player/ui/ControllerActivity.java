/*
 * Hosts the controller screen as a non-fullscreen ThemeAwareActivity whose layout holds three
 * fragment containers: the top panel, the source buttons and the play buttons.
 */
package lt.allevel.android.rp.player.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentContainerView;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.ui.theme.ThemeAwareActivity;

public class ControllerActivity extends ThemeAwareActivity {
    private static final String TAG = "ControllerActivity";

    private FragmentContainerView topPanelFragment,
            sourceButtonsFragments, playButtonsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Starting activity...");
        super.onCreate(savedInstanceState);
        initFullscreen(false);
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Destroying activity...");
    }

    private void initUI() {
        // findViewById only finds the containers after setContentView has inflated the layout, so
        // the lookups must follow it.
        setContentView(R.layout.activity_controller);

        topPanelFragment = findViewById(R.id.topPanelFragment);
        sourceButtonsFragments = findViewById(R.id.sourceButtonsFragments);
        playButtonsFragment = findViewById(R.id.playButtonsFragment);
    }
}
