/*
 * Start screen that lists locally stored projects and lets the user open one or start a new one.
 * onCreate binds to PlaybackService and wires the list adapter and the create button. When the
 * binding connects, the session client's local-projects feed drives onLocalProjectsLoad, which
 * refills the localProjectsPlaylists list that the adapter reads. Picking a row asks the service
 * to load that playlist's active channel and opens MainActivity. The list and the button stay
 * hidden until the first non-null projects list arrives.
 */
package lt.allevel.android.rp.player.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.LinkedList;
import java.util.List;

import lt.allevel.android.rp.player.MainActivity;
import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.player.ui.init.InitListRvAdapter;
import lt.allevel.android.rp.player.ui.theme.ThemeAwareActivity;
import lt.allevel.android.rp.remoteplayerlib.comm.model.LocalProjectsList;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlaylistLoadStatus;
import lt.allevel.android.rp.remoteplayerlib.utils.StoragePermissionChecker;

public class InitActivity extends ThemeAwareActivity {
    private static final String TAG = "InitActivity";

    protected PlaybackService commService;
    protected StoragePermissionChecker storagePermissionChecker;
    protected FloatingActionButton createNewButton;
    protected RecyclerView projectsList;

    protected boolean localProjectsLoaded = false;
    /**
     * The adapter is built on this same list, so it must be changed in place and never replaced.
     */
    protected List<Playlist> localProjectsPlaylists = new LinkedList<>();
    protected InitListRvAdapter projectsAdapter = new InitListRvAdapter(localProjectsPlaylists);
    /**
     * Created in onCreate and unbound in onDestroy.
     */
    protected ServiceConnection commServiceConn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        initFullscreen(false);

        // Connect to local comm. service
        commServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                commService = ((PlaybackService.LocalBinder) service).getInstance();

                // The feed belongs to the service instance, so the observation can only start once
                // the binder arrives.
                commService.getSessionClient().getLocalProjectsFeed().observe(InitActivity.this, l -> {
                    onLocalProjectsLoad(l);
                });
                commService.getSessionClient().getStatusFeed().observe(InitActivity.this, status -> {
                    if(status.equals(PlaylistLoadStatus.LOADED) ||
                            status.equals(PlaylistLoadStatus.LOADING) ||
                            status.equals(PlaylistLoadStatus.NO_PLAYLIST)) {
                    } else if(status.equals(PlaylistLoadStatus.LOAD_ERROR)) {
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                commService = null;
            }
        };
        bindService(new Intent(this, PlaybackService.class), commServiceConn,
                BIND_AUTO_CREATE);

        // Init local projects list
        projectsAdapter.setLaunchClickConsumer((Integer pos)-> {
            if(pos < localProjectsPlaylists.size()) {
                Playlist p = localProjectsPlaylists.get(pos);
                if(p!=null) {
                    Log.d(TAG, "Start loading playlist");
                    // Loads by the active channel's URL id, then opens MainActivity without
                    // finishing this activity.
                    commService.loadPlaylist(p.getActiveChannel().getUrlId());
                    Log.d(TAG, "Finish loading playlist");
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                }
            }
        });
        projectsList = findViewById(R.id.projectsList);
        // Stays hidden until onLocalProjectsLoad receives a list.
        projectsList.setVisibility(View.GONE);
        projectsList.setAdapter(projectsAdapter);
        projectsList.setLayoutManager(new LinearLayoutManager(InitActivity.this));

        // Init UI
        createNewButton = findViewById(R.id.createNewButton);
        createNewButton.setVisibility(View.GONE);
        createNewButton.setOnClickListener((View v) -> {
            // Passes null in place of a channel id.
            commService.loadPlaylist(null);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(commServiceConn);
    }

    protected void onLocalProjectsLoad(LocalProjectsList list) {
        // A null list is ignored, leaving the list and the create button as they were.
        if(list!=null) {
            localProjectsLoaded = true;
            int oldSize = localProjectsPlaylists.size();
            // Each emission replaces the entries: the old rows are removed, the new ones inserted.
            projectsAdapter.notifyItemRangeRemoved(0, oldSize);
            localProjectsPlaylists.clear();
            localProjectsPlaylists.addAll(list.getPlaylists());
            projectsAdapter.notifyItemRangeInserted(0, localProjectsPlaylists.size());
            projectsList.setVisibility(View.VISIBLE);
            createNewButton.setVisibility(View.VISIBLE);
        }
    }
}
