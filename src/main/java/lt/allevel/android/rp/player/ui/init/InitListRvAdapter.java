/*
 * Shows each Playlist of a caller-supplied list as one row inflated from recycler_view_item, with
 * its name, its version prefixed by "v" and its last-modified time. RecyclerView asks getItemCount
 * for the size, onCreateViewHolder for new rows and onBindViewHolder to fill a row for a position.
 * Each row's launch, refresh and delete buttons pass that position to a consumer the owner sets,
 * and a button whose consumer is null does nothing.
 */
package lt.allevel.android.rp.player.ui.init;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;

/**
 * Adapter for playlist data in RecyclerView.
 *
 */
public class InitListRvAdapter extends RecyclerView.Adapter<InitListRvAdapter.ViewHolder>
{
    /**
     * ViewHolder for playlist RecyclerView items.
     *
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView playlistName;
        public TextView playlistVersion;
        public TextView playlistTimestamp;

        public ImageButton launchButton;
        public ImageButton refreshButton;
        public ImageButton deleteButton;

        /**
         * Looks up the six child views once, when the row is created, so binding only sets text
         * and listeners.
         */
        public ViewHolder (final View itemView)
        {
            super (itemView);

            playlistName = itemView.findViewById(R.id.playlistName);
            playlistVersion = itemView.findViewById(R.id.playlistVersion);
            playlistTimestamp = itemView.findViewById(R.id.playlistTimestamp);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            refreshButton = itemView.findViewById(R.id.refreshButton);
            launchButton = itemView.findViewById(R.id.launchButton);
        }
    }

    /**
     * Held as given, not copied, and read on every size and bind call, so changes to it show only
     * after RecyclerView is told of them.
     */
    private List<Playlist> list;

    public InitListRvAdapter (final List<Playlist> list)
    {
        this.list = list;
    }

    @Override
    public InitListRvAdapter.ViewHolder onCreateViewHolder (final ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from (parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the layout's own layout parameters apply.
        View screenView = inflater.inflate (R.layout.recycler_view_item, parent, false);
        return new InitListRvAdapter.ViewHolder (screenView);
    }

    @Override
    public void onBindViewHolder (final InitListRvAdapter.ViewHolder holder, int position)
    {
        Playlist playlist = list.get(position);

        holder.playlistName.setText(playlist.getName());
        // A version of 3 shows as "v3"; the time shows in ISO form such as yyyy-MM-ddTHH:mm:ss,
        // with a fraction added when nanoseconds are set.
        holder.playlistVersion.setText("v" + playlist.getVersion());
        holder.playlistTimestamp.setText(playlist.getLastModified().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));

        // Listeners are set on every bind, replacing those of the row's previous item, and read
        // the consumer field at click time, so a consumer set after binding still takes effect.
        holder.launchButton.setOnClickListener(v -> {
            if (launchClickConsumer != null)
                launchClickConsumer.accept(position);
        });
        holder.refreshButton.setOnClickListener(v -> {
            if (refreshClickConsumer != null)
                refreshClickConsumer.accept(position);
        });
        holder.deleteButton.setOnClickListener(v -> {
            if (deleteClickConsumer != null)
                deleteClickConsumer.accept(position);
        });
    }

    /**
     * Get number of entries in the list.
     *
     * @return
     *   Number of playlists in the list.
     */
    @Override
    public int getItemCount()
    {
        return list.size();
    }

    /**
     * Each receives the clicked row's adapter position; null leaves that button inert.
     */
    protected Consumer<Integer> launchClickConsumer;
    protected Consumer<Integer> refreshClickConsumer;
    protected Consumer<Integer> deleteClickConsumer;

    public Consumer<Integer> getLaunchClickConsumer()
    {
        return launchClickConsumer;
    }

    public void setLaunchClickConsumer (final Consumer<Integer> launchClickConsumer)
    {
        this.launchClickConsumer = launchClickConsumer;
    }

    public void setRefreshClickConsumer (final Consumer<Integer> refreshClickConsumer)
    {
        this.refreshClickConsumer = refreshClickConsumer;
    }

    public void setDeleteClickConsumer (final Consumer<Integer> deleteClickConsumer)
    {
        this.deleteClickConsumer = deleteClickConsumer;
    }
}
