/*
 * Shows the language choice before playback. It binds PlaybackService through its host activity,
 * and on connection takes the service's SessionClient and builds one button per available
 * language. The build needs both the view and the session client, so it runs from initUI and from
 * onServiceConnected, and only the later of the two adds buttons. If the playlist is not loaded
 * yet, it observes the load status and retries on LOADED. A tap passes the language and its
 * direction flag to the service.
 */
package lt.allevel.android.rp.player.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlaylistLoadStatus;
import lt.allevel.android.rp.remoteplayerlib.comm.model.SessionClient;

public class PlayerInitFragment extends Fragment {

    private final static String TAG = "PlayerInitFragment";

    /**
     * Set on connection and used by selectLanguage when a language button is tapped.
     */
    private PlaybackService commService;
    /**
     * Cleared on disconnect, which stops later refreshes from building buttons.
     */
    private SessionClient sessionClient;
    private LinearLayout langSelectPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(getActivity(), PlaybackService.class);
        // Binds through the host activity with BIND_AUTO_CREATE, so the activity owns the
        // binding.
        getActivity().bindService(intent, commServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds through the same activity that made the binding in onCreate.
        getActivity().unbindService(commServiceConn);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_player_init, container, false);

        initUI(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The panel goes with the view, so a later refresh builds no buttons.
        langSelectPanel = null;
    }

    private void initUI(View view) {
        langSelectPanel = view.findViewById(R.id.langSelectPanel);

        refreshLangSelection();
    }

    private void refreshLangSelection() {
        Log.i(TAG, "Refresh lang selection");
        // Returns quietly until both the panel and the session client exist; whichever arrives
        // second triggers the build.
        if (langSelectPanel == null) {
            return;
        }

        if (sessionClient == null) {
            return;
        }

        Playlist playlist = sessionClient.getPlaylist();

        if (playlist == null) {
            // Observed with the view's lifecycle, so the retry stops when the view is destroyed.
            sessionClient.getStatusFeed().observe(getViewLifecycleOwner(), playlistLoadStatus -> {
                if (playlistLoadStatus.equals(PlaylistLoadStatus.LOADED)) {
                    refreshLangSelection();
                }
            });
            return;
        }

        // The default language comes first, followed by the playlist's list. A language present in
        // both places yields two buttons.
        final List<String> availableLanguages = new LinkedList<>();
        if (playlist.getDefaultLanguage() != null) {
            availableLanguages.add(playlist.getDefaultLanguage());
        }
        if (playlist.getLanguages() != null) {
            availableLanguages.addAll(playlist.getLanguages());
        }

        // Returns without adding any buttons when translations are off or no language is known.
        if (!playlist.isTranslationsEnabled() || availableLanguages.size() < 1) {
            Log.i(TAG, "No available languages defined, auto selecting default");
            return;
        }

        for (String lang : availableLanguages) {
            Log.i(TAG, "Adding locale: " + lang);

            // The label is the language's name in that language itself, e.g. "lt" gives
            // "lietuvių".
            Locale loc = new Locale(lang);
            Button localeButton = new MaterialButton(getContext());
            localeButton.setText(loc.getDisplayLanguage(loc));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            localeButton.setLayoutParams(lp);
            // Padding is in pixels; the single-argument setTextSize uses sp.
            localeButton.setPadding(30, 30, 30, 30);
            localeButton.setTextSize(18);

            localeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    Log.i(TAG, "Selected lang: " + lang);
                    selectLanguage(lang, isRtl(lang));
                }
            });

            langSelectPanel.addView(localeButton);
        }
    }

    private void selectLanguage(String lang, boolean rtl) {
        commService.selectLanguage(lang, rtl);
    }

    private boolean isRtl(String lang) {
        // Only "he" counts as right-to-left, in any case; every other code, e.g. "ar", gives
        // false.
        return lang != null && lang.equalsIgnoreCase("he");
    }

    private ServiceConnection commServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "Comm. service connected.");
            PlayerInitFragment.this.commService = ((PlaybackService.LocalBinder)iBinder).getInstance();
            PlayerInitFragment.this.sessionClient = PlayerInitFragment.this.commService.getSessionClient();
            PlayerInitFragment.this.refreshLangSelection();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            PlayerInitFragment.this.sessionClient = null;
        }
    };
}
