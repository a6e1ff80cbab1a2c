/*
 * Hides system bars for a subclass activity: initFullscreen hides all bars when immersive is true,
 * or only the navigation bar otherwise, through both the insets controller and the legacy decor
 * view flags, and hides the action bar. The legacy flags are applied again whenever the system
 * reports a visibility change with the fullscreen flag cleared.
 */
package lt.allevel.android.rp.player.ui.theme;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class FullScreenActivity extends AppCompatActivity
{
    protected void initFullscreen (final boolean immersive)
    {
        // Lets content lay out under the system bars instead of inside their insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        final WindowInsetsControllerCompat windowInsetsController =
                ViewCompat.getWindowInsetsController (getWindow().getDecorView());

        if (windowInsetsController != null)
        {
            // Bars hidden below can be brought back by a swipe and then hide again on their own.
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

            if (immersive)
            {
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            }
            else
            {
                windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
            }
        }

        final View decorView = getWindow().getDecorView();

        if (decorView != null)
        {
            decorView.setSystemUiVisibility(generateDecorViewOptions (decorView, immersive));

            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange (final int visibility)
                {
                    // In non-immersive mode the generated flags never include
                    // SYSTEM_UI_FLAG_FULLSCREEN, so this test passes on every change and the flags
                    // are set again each time.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        decorView.setSystemUiVisibility(generateDecorViewOptions (decorView, immersive));
                    }
                }
            });
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
    }

    protected int generateDecorViewOptions (final View decorView, final boolean immersive)
    {
        // Starts from the view's current flags and only ORs more in, so no flag already set is
        // ever cleared.
        final int options = decorView.getSystemUiVisibility();

        return immersive ?
                options | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY :
                options | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }
}
