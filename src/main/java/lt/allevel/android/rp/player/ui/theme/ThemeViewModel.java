/*
 * Stores the dark or light choice as a boolean in shared preferences, true meaning the non-Light
 * fullscreen style, and publishes each new selection to observers.
 */
package lt.allevel.android.rp.player.ui.theme;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import lt.allevel.android.rp.player.R;

public class ThemeViewModel extends ViewModel
{
    private final MutableLiveData<Boolean> selectedTheme = new MutableLiveData<>();

    public static final String THEME_PREFS_KEY = "RP_THEME";
    public static Boolean getInitialValue (final Context context)
    {
        // The preferences file and the key are both RP_THEME; with nothing stored the result is
        // true.
        return context.getSharedPreferences(THEME_PREFS_KEY, Context.MODE_PRIVATE).getBoolean(THEME_PREFS_KEY, true);
    }

    public void selectTheme (final Boolean themeSelection, final Context context)
    {
        context.getSharedPreferences(THEME_PREFS_KEY, Context.MODE_PRIVATE)
                .edit().putBoolean(THEME_PREFS_KEY, themeSelection).commit();
        selectedTheme.setValue(themeSelection);
    }

    public LiveData<Boolean> getSelectedThemeFeed()
    {
        return selectedTheme;
    }

    public static void changeTheme (final Boolean selectedTheme, final ContextWrapper contextWrapper)
    {
        if (selectedTheme)
            contextWrapper.setTheme(R.style.Theme_RemoteControllerNg_Fullscreen);
        else
            contextWrapper.setTheme(R.style.Theme_RemoteControllerNg_Light_Fullscreen);
    }
}
