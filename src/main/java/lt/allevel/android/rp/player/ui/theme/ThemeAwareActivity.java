/*
 * Applies the saved theme before the activity's views exist and recreates the activity when a
 * different theme is published through ThemeViewModel.
 */
package lt.allevel.android.rp.player.ui.theme;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

public class ThemeAwareActivity
    extends FullScreenActivity
{
    private static final String TAG = "ThemeAwareActivity";
    protected ThemeViewModel themeVM;
    /**
     * Matches the preference default of true until initTheme reads the stored value.
     */
    protected Boolean darkTheme = true;

    @Override
    protected void onCreate (
        @Nullable final Bundle savedInstanceState)
    {
        // Runs before super.onCreate because setTheme must be called before any views are
        // inflated.
        initTheme();
        super.onCreate (savedInstanceState);
    }

    private void initTheme()
    {
        themeVM = new ViewModelProvider (this).get (ThemeViewModel.class);
        darkTheme = ThemeViewModel.getInitialValue (this);
        Log.i (TAG, "Theme [" + darkTheme + "] from preferences -> setting.");

        ThemeViewModel.changeTheme (darkTheme, this);

        // LiveData also delivers a value already set when observation starts; recreate then runs
        // onCreate again, which reads the preference that selectTheme has already committed.
        themeVM.getSelectedThemeFeed().observe (this, new Observer<Boolean>()
        {
            @Override
            public void onChanged (Boolean isDarkTheme)
            {
                if (isDarkTheme != darkTheme)
                {
                    Log.i (TAG, "Theme [" + isDarkTheme + " vs " + darkTheme + "] selected -> recreating...");
                    darkTheme = isDarkTheme;
                    ThemeViewModel.changeTheme (isDarkTheme, ThemeAwareActivity.this);
                    recreate();
                }
            }
        });
    }
}
