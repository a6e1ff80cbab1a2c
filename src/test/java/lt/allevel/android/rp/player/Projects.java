package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lt.allevel.android.rp.player.comm.PlaybackService;

/** Saved projects as an earlier run left them, the server's answers, and the project rows. */
final class Projects {

    private Projects() {
    }

    /** The server's playlist JSON of a channel. */
    static String served(String channel) {
        return read(new File(DATA, channel + "/playlist.json"));
    }

    /** Writes projects.json as an earlier load of these channels would have. */
    static void save(String... channels) {
        List<String> playlists = new ArrayList<>();
        for (String channel : channels) {
            playlists.add(served(channel));
        }
        write(new File(filesDir(), "projects.json"), "{ \"playlists\": [" + String.join(",", playlists) + "] }");
    }

    /** Leaves a channel's files as an earlier load did: playlist.json, each file and its etag file. */
    static void cache(String channel) throws IOException {
        File dir = new File(filesDir(), channel);
        write(new File(dir, "playlist.json"), served(channel));
        for (JsonNode file : new ObjectMapper().readTree(served(channel)).findParents("storePath")) {
            String path = file.get("storePath").asText();
            write(new File(dir, path.substring(0, path.lastIndexOf('.'))), file.get("etag").asText());
            Files.copy(new File(DATA, channel + "/" + path).toPath(), new File(dir, path).toPath());
        }
    }

    /** Makes the server answer json for the channel (null: 404) until the returned handle is closed. */
    static AutoCloseable serve(String channel, String json) {
        File file = new File(DATA, channel + "/playlist.json");
        String old = read(file);
        if (json == null) {
            file.delete();
        } else {
            write(file, json);
        }
        return () -> write(file, old);
    }

    static void write(File file, String text) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The project list of the screen, once it shows that many rows. */
    static RecyclerView list(Activity screen, int rows) {
        RecyclerView list = screen.findViewById(R.id.projectsList);
        waitUntil(() -> shown(list) && list.getAdapter().getItemCount() == rows);
        return list;
    }

    /** Lays the list out and returns the view with that id in the row at position. */
    static View row(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The app's PlaybackService, bound as its screens bind it. */
    static PlaybackService bound() {
        PlaybackService[] service = new PlaybackService[1];
        RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service[0] = ((PlaybackService.LocalBinder) binder).getInstance();
                    }
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        waitUntil(() -> service[0] != null);
        return service[0];
    }

    /** Clicks the yes or no button of the popup shown last. */
    static PopupWindow answerPopup(int buttonId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(buttonId).performClick();
        return popup;
    }
}
