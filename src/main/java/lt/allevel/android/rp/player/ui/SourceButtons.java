/*
 * Three toggle buttons pick the player source: waiting track, pause track or playlist. Checking
 * one highlights it, unchecks and recolours the others, and asks the playback service's control
 * service to change source. Status updates from that service drive the same highlighting, so the
 * buttons follow source changes made elsewhere. The service stays bound for the fragment's life,
 * and clicks before it connects only change the buttons.
 */
package lt.allevel.android.rp.player.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

/**
 * A simple {@link Fragment} subclass.
 */
public class SourceButtons extends Fragment {
    private static final String TAG = "SourceButtons";
    /**
     * Null until the service connects and after it disconnects; the button listeners check it
     * before sending a source change.
     */
    private PlaybackService commService;

    private ToggleButton waitingBtn;
    private ToggleButton pauseBtn;
    private ToggleButton playlistBtn;

    public SourceButtons() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Binding in onCreate and unbinding in onDestroy keeps the service connection for the
        // whole fragment life.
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
        View view = inflater.inflate(R.layout.fragment_source_buttons, container, false);

        waitingBtn = view.findViewById(R.id.srcWaitingBtn);
        pauseBtn = view.findViewById(R.id.srcPauseBtn);
        playlistBtn = view.findViewById(R.id.srcPlaylistBtn);

        // Only the checked state acts. toggleButtons unchecks the other buttons, which fires their
        // listeners with false, and that call is ignored, so no loop forms. Before the service
        // connects (commService null) no source change is sent.
        waitingBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                if (isChecked) {
                    Log.d(TAG, "checked btn: " + btn.getText());
                    toggleButtons(btn);
                    if (commService != null) {
                        commService.getCtrlService().changeSource(PlayerSource.WAITING_TRACK);
                    }
                }
            }
        });
        pauseBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                if (isChecked) {
                    Log.d(TAG, "checked btn: " + btn.getText());
                    toggleButtons(btn);
                    if (commService != null) {
                        commService.getCtrlService().changeSource(PlayerSource.PAUSE_TRACK);
                    }
                }
            }
        });
        playlistBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                if (isChecked) {
                    Log.d(TAG, "checked btn: " + btn.getText());
                    toggleButtons(btn);
                    if (commService != null) {
                        commService.getCtrlService().changeSource(PlayerSource.PLAYLIST);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Resolves four theme colours, paints all three buttons in the secondary colours, and unchecks
     * every button but checkedBtn, compared by view id. It then paints checkedBtn in the primary
     * colours. When a status update calls it, the chosen button is recoloured, but its checked
     * state is not set here.
     */
    private void toggleButtons(CompoundButton checkedBtn) {
        TypedValue onSecondary = new TypedValue();
        // With resolveRefs true, resolveAttribute follows references, so data ends up holding the
        // final colour value.
        getContext().getTheme().resolveAttribute(
                com.google.android.material.R.attr.colorOnSecondary,
                onSecondary,
                true);
        TypedValue secondary = new TypedValue();
        getContext().getTheme().resolveAttribute(
                com.google.android.material.R.attr.colorSecondary,
                secondary,
                true);
        TypedValue onPrimary = new TypedValue();
        getContext().getTheme().resolveAttribute(
                com.google.android.material.R.attr.colorOnPrimary,
                onPrimary,
                true);
        TypedValue primary = new TypedValue();
        getContext().getTheme().resolveAttribute(
                androidx.constraintlayout.widget.R.attr.colorPrimary,
                primary,
                true);
        // All three buttons are reset first, so only the chosen button ends up in the primary
        // colours.
        waitingBtn.setBackgroundTintList(ColorStateList.valueOf(secondary.data));
        waitingBtn.setTextColor(onSecondary.data);
        if (checkedBtn.getId() != waitingBtn.getId()) {
            waitingBtn.setChecked(false);
        }
        pauseBtn.setBackgroundTintList(ColorStateList.valueOf(secondary.data));
        pauseBtn.setTextColor(onSecondary.data);
        if (checkedBtn.getId() != pauseBtn.getId()) {
            pauseBtn.setChecked(false);
        }
        playlistBtn.setBackgroundTintList(ColorStateList.valueOf(secondary.data));
        playlistBtn.setTextColor(onSecondary.data);
        if (checkedBtn.getId() != playlistBtn.getId()) {
            playlistBtn.setChecked(false);
        }
        checkedBtn.setBackgroundTintList(ColorStateList.valueOf(primary.data));
        checkedBtn.setTextColor(onPrimary.data);
    }

    /**
     * On connect, subscribes to the control service's update feed with this fragment as lifecycle
     * owner, so each reported source re-highlights the buttons.
     */
    private ServiceConnection commServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Comm. service connected.");
            commService = ((PlaybackService.LocalBinder) service).getInstance();

            commService.getCtrlService().getUpdatesFeed().observe(SourceButtons.this, (playerStatusUpdate) -> {
                SourceButtons.this.playStatusUpdated(playerStatusUpdate);
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            commService = null;
        }
    };

    /**
     * Maps the reported source to its button; a source outside these three leaves the buttons
     * unchanged.
     */
    private void playStatusUpdated(PlayerStatusUpdate playerStatusUpdate) {
        switch (playerStatusUpdate.source) {
            case WAITING_TRACK:
                toggleButtons(waitingBtn);
                break;
            case PAUSE_TRACK:
                toggleButtons(pauseBtn);
                break;
            case PLAYLIST:
                toggleButtons(playlistBtn);
                break;
        }
    }
}
