/*
 * Top bar that shows the channel of the player's current playlist, a theme switch and a close
 * button. The playlist comes from the playback service's session client feed, and each update
 * refreshes the channel label. The theme switch writes through a view model scoped to the
 * activity. The close button opens a confirm popup whose yes choice stops the service and ends the
 * app.
 */
package lt.allevel.android.rp.player.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.player.ui.theme.ThemeViewModel;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;

/**
 * A simple {@link Fragment} subclass.
 */
public class TopInfoFragment extends Fragment {
    private static final String TAG = "TopInfoFragment";
    /**
     * Set when the service connects and nulled when it disconnects.
     */
    private PlaybackService commService;

    // UI elements
    private TextView channelValueText;
    private Switch themeSelectorSwitch;
    private ImageButton closeButton;
    /**
     * Obtained in onViewCreated from the activity scope, so the activity and its other fragments
     * share it.
     */
    private ThemeViewModel themeVM;

    /**
     * Remote information of the current playlist assigned to the player.
     */
    public Playlist playlist;

    public TopInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound for the fragment's life; the connection subscribes to the playlist feed.
        getActivity().bindService(new Intent(getActivity(), PlaybackService.class), commServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(commServiceConn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_top_info, container, false);

        channelValueText = view.findViewById(R.id.channelValueText);
        themeSelectorSwitch = view.findViewById(R.id.themeSelectorSwitch);
        closeButton = view.findViewById(R.id.closeButton);

        // Fills the label before any feed update: -- while playlist is null, or the channel of a
        // playlist already received.
        playlistUpdated();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        themeVM = new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);

        // The switch gets its initial state before its listener is attached, so this setChecked
        // does not call selectTheme.
        boolean initialState = ThemeViewModel.getInitialValue(getContext());

        themeSelectorSwitch.setChecked(initialState);
        themeSelectorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                themeVM.selectTheme(selected, getContext());
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // inflate the layout of the popup window
                LayoutInflater inflater = (LayoutInflater)
                        getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because the popup window becomes its container.
                View popupView = inflater.inflate(R.layout.popup_close_confirm, null);

                // create the popup window
                int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                boolean focusable = true; // lets taps outside the popup also dismiss it
                final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

                // show the popup window
                // which view you pass in doesn't matter, it is only used for the window tolken
                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);

                // confirm: stop the service and quit the app
                Button yesBtn = popupView.findViewById(R.id.yesButton);
                yesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, "YES clicked");
                        // Stops the service first, then finishes this activity and those below it
                        // with the same affinity, and ends the process, so the service is not left
                        // running.
                        getActivity().stopService(new Intent(getActivity(), PlaybackService.class));
                        getActivity().finishAffinity();
                        System.exit(0);
                    }
                });
                // cancel: just close the popup
                Button noBtn = popupView.findViewById(R.id.noButton);
                noBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View argView) {
                        Log.i(TAG, "NO clicked");
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }

    private ServiceConnection commServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Comm. service connected.");
            commService = ((PlaybackService.LocalBinder) service).getInstance();

            // Observed with this fragment as lifecycle owner; each update replaces the playlist
            // field and refreshes the label.
            commService.getSessionClient().getPlaylistFeed().observe(TopInfoFragment.this, (playlist) -> {
                Log.d(TAG, "Comm playlist update: " + playlist);
                TopInfoFragment.this.playlist = playlist;
                TopInfoFragment.this.playlistUpdated();
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            commService = null;
        }
    };

    /**
     * Shows the active channel name of playlist, or -- when no playlist is known yet.
     */
    private void playlistUpdated() {
        if (playlist != null) {
            channelValueText.setText(playlist.getActiveChannel().getName());
        } else {
            channelValueText.setText("--");
        }
    }
}
