/*
 * Fragment with undo, play, pause and next buttons that forward clicks to the playback service's
 * control service. It binds to PlaybackService in onCreate and unbinds in onDestroy. Once
 * connected, it observes the control service's update feed with itself as owner and switches
 * between the play and pause buttons as the playing flag changes. Clicks reach the service only
 * through commService, which the connection callbacks set and clear.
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
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public class PlayButtons extends Fragment {
    private static final String TAG = "PlayButtons";

    /**
     * Null before the connection and after a disconnect.
     */
    private PlaybackService commService;
    private ImageButton undoButton, playButton, pauseButton, nextButton;

    private ServiceConnection commServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Comm. service connected.");
            commService = ((PlaybackService.LocalBinder) service).getInstance();
            // The update feed belongs to the service instance, so the observation starts only
            // after binding completes.
            commService.getCtrlService().getUpdatesFeed().observe(PlayButtons.this, p -> {
                playStatusUpdated(p);
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            commService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unbindService in onDestroy; BIND_AUTO_CREATE creates the service if it is
        // not running.
        getActivity().bindService(new Intent(getActivity(), PlaybackService.class), commServiceConn,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(commServiceConn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Buttons are wired here; which of play or pause is visible is decided by later status
        // updates.
        View v = inflater.inflate(R.layout.fragment_play_buttons, container, false);

        // Init UI
        initUI(v);

        return v;
    }

    private void initUI(View v) {
        undoButton = v.findViewById(R.id.undoButton);
        playButton = v.findViewById(R.id.playButton);
        pauseButton = v.findViewById(R.id.pauseButton);
        nextButton = v.findViewById(R.id.nextButton);

        // commService is null before the service connects and after a disconnect; clicks then do
        // nothing.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click play()");
                if (commService != null) {
                    commService.getCtrlService().play();
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click pause()");
                if (commService != null) {
                    commService.getCtrlService().pause();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click next()");
                if (commService != null) {
                    commService.getCtrlService().next();
                }
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click undo()");
                if (commService != null) {
                    commService.getCtrlService().undo();
                }
            }
        });
    }

    private void playStatusUpdated(PlayerStatusUpdate p) {
        // plPlaying is a boxed Boolean, and null counts as not playing, so the play button shows.
        // Exactly one of play and pause is visible after each update, while undo and next are
        // never changed here.
        if(p.plPlaying!=null && p.plPlaying) {
            // Show pause button
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            // Show play button
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }
}
