/*
 * Lists the locally stored projects, each a Playlist, in a RecyclerView and lets the user open,
 * delete, refresh or create one through PlaybackService. The fragment binds to the service when
 * created; on connection it observes the session client's local-projects feed and also reads the
 * list the client already holds. Each list received replaces the contents of
 * localProjectsPlaylists wholesale. Row clicks reach the fragment as adapter positions through the
 * three consumers set in onCreateView, and delete and refresh act on the session client by that
 * same position, so the displayed order has to match the client's order.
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
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.LinkedList;
import java.util.List;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.player.ui.init.InitListRvAdapter;
import lt.allevel.android.rp.remoteplayerlib.comm.model.LocalProjectsList;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;

public class ProjectListFragment extends Fragment {

    private static final String TAG = "ProjectListFragment";

    protected boolean localProjectsLoaded = false;
    /**
     * Handed to the adapter at construction; the fragment changes it in place and follows each
     * change with the matching adapter notification.
     */
    protected List<Playlist> localProjectsPlaylists = new LinkedList<>();
    protected InitListRvAdapter projectsAdapter = new InitListRvAdapter(localProjectsPlaylists);
    protected RecyclerView projectsList;

    protected FloatingActionButton createNewButton;

    /**
     * Null until the binding connects and again after it drops; the click handlers call it
     * directly.
     */
    private PlaybackService commService;
    /**
     * Progress popup of the refresh in flight, kept so onLocalProjectsLoad can close it when a new
     * list arrives.
     */
    private PopupWindow refreshPopup;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getActivity().bindService(new Intent(getActivity(), PlaybackService.class), commServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(commServiceConn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_list, viewGroup, false);

        projectsAdapter.setLaunchClickConsumer( (projectPosition) -> {
                // Positions at or past the end of the current list, and null entries, are ignored;
                // otherwise the project's active channel id is passed to the service to load.
                if (projectPosition < this.localProjectsPlaylists.size()) {
                    Playlist pl = this.localProjectsPlaylists.get(projectPosition);
                    if (null != pl) {
                        Log.d(TAG, "Start loading playlist");
                        commService.loadPlaylist(pl.getActiveChannel().getUrlId());
                        Log.d(TAG, "Finish loading playlist");
                    }
                }
        });

        // Shows a yes/no popup and removes the project only on YES; NO just closes the popup.
        projectsAdapter.setDeleteClickConsumer((projectPosition) -> {
            //Instantiate a Layout Inflater
            LayoutInflater popupInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //Inflate the layout in the View
            View popupView = popupInflater.inflate(R.layout.delete_confirm, null);
            //Define size of the pop up window when it shows
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            //Show Pop up at a specific location - Top Center in this case +100 under the Status Bar
            popupWindow.showAtLocation(view, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);


            // Looked up in the popup's own view, since the buttons belong to the inflated
            // confirmation layout and not to the fragment's layout.
            Button yesButton = popupView.findViewById(R.id.yesButton);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "YES clicked");
                    // Removal is by position, so the adapter position must match the session
                    // client's list order at the time of the click. The adapter's own list loses
                    // the row before the removal is announced.
                    ProjectListFragment.this.commService.getSessionClient().removeLocalProjectPlaylist(projectPosition);
                    // The int cast makes this List.remove(int index) rather than remove(Object),
                    // which a boxed Integer argument would otherwise select.
                    ProjectListFragment.this.localProjectsPlaylists.remove((int) projectPosition);
                    ProjectListFragment.this.projectsAdapter.notifyItemRemoved(projectPosition);
                    popupWindow.dismiss();
                }
            });

            Button noButton = popupView.findViewById(R.id.noButton);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "NO clicked");
                    popupWindow.dismiss();
                }
            });
        });

        projectsAdapter.setRefreshClickConsumer((projectPosition) -> {
            //Instantiate a Layout Inflater
            LayoutInflater popupInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //Inflate the popup_progress layout
            View popupView = popupInflater.inflate(R.layout.popup_progress, null);
            //Define width & height of the pop up window when it shows
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            //Show Pop up at a specific location - Top Center in this case +300 under the Status Bar
            popupWindow.showAtLocation(view, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 300);
            // The project is refreshed by position on the worker; the popup stays until the
            // refreshed list arrives in onLocalProjectsLoad.
            refreshPopup = popupWindow;
            commService.getSessionClient().updateLocalProjectPlaylist(projectPosition);
            // Rebinds this row at once; it still holds the old Playlist until a new list comes in.
            this.projectsAdapter.notifyItemChanged(projectPosition);
        });

        projectsList = view.findViewById(R.id.projectsList);
        // The list and the create button stay hidden until the first non-null project list arrives
        // in onLocalProjectsLoad.
        projectsList.setVisibility(View.GONE);
        projectsList.setAdapter(projectsAdapter);
        projectsList.setLayoutManager(new LinearLayoutManager(getContext()));

        createNewButton = view.findViewById(R.id.createNewButton);
        createNewButton.setVisibility(View.GONE);
        // Asks the service to load with a null channel id instead of an existing project's id.
        createNewButton.setOnClickListener( (_view) -> commService.loadPlaylist(null) );

        return view;
    }

    /**
     * Closes any pending refresh popup first, even when the list is null. A non-null list replaces
     * the whole adapter list: the old rows are announced removed and the new ones inserted, e.g.
     * going from 3 to 5 projects sends removed(0, 3) then inserted(0, 5). A null list leaves the
     * rows and visibility as they were.
     */
    protected void onLocalProjectsLoad(LocalProjectsList projList) {
        Log.d(TAG, "Received local projects list");
        int oldSize;
        if (refreshPopup != null) {
            refreshPopup.dismiss();
            refreshPopup = null;
        }
        if (null != projList) {
            if (!localProjectsLoaded) {
                localProjectsLoaded = true;

            }
            oldSize = localProjectsPlaylists.size();
            projectsAdapter.notifyItemRangeRemoved(0, oldSize);
            localProjectsPlaylists.clear();
            localProjectsPlaylists.addAll(projList.getPlaylists());
            projectsAdapter.notifyItemRangeInserted(0, localProjectsPlaylists.size());

            projectsList.setVisibility(View.VISIBLE);
            createNewButton.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection commServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Comm. service connected.");
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            commService = binder.getInstance();
            // The feed is observed with this fragment as lifecycle owner.
            commService.getSessionClient().getLocalProjectsFeed().observe(ProjectListFragment.this, plsList -> onLocalProjectsLoad(plsList));

            // The list may already have been loaded by the client
            LocalProjectsList plList = commService.getSessionClient().getLocalProjectsList();
            // Because each load replaces the whole list, getting the same list again from the feed
            // after this direct read only rebuilds the same rows.
            if (null != plList) {
                onLocalProjectsLoad(plList);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; the feed observer stays registered.
            commService = null;
        }
    };
}
