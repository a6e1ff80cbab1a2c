/*
 * Starts MainActivity with and without saved projects and checks what the project list and
 * projects.json show. One test also prints the channel, the "+" button and each row, so that a run
 * can show the screen as text.
 */
package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Job 1: the start. Also the README's start command, which prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartWritesAnEmptyProjectListAndShowsIt() {
        MainActivity main = startMain().get();
        // On a first start the app writes the file itself; the test waits for it before checking
        // the list.
        waitUntil(() -> new File(filesDir(), "projects.json").exists());
        RecyclerView list = main.findViewById(R.id.projectsList);
        waitUntil(() -> shown(list));
        assertEquals(0, list.getAdapter().getItemCount());
        // The exact empty-list text the app writes when there are no saved projects.
        assertEquals("{ \"playlists\": [] }", read(new File(filesDir(), "projects.json")));
        assertTrue(shown(main.findViewById(R.id.createNewButton)));
    }

    @Test
    public void showsTheSavedProjects() {
        // Saved as an earlier run leaves them: the server's playlists in projects.json.
        Projects.save("demo", "second");
        MainActivity main = startMain().get();
        RecyclerView list = main.findViewById(R.id.projectsList);
        // Waits for two laid-out child rows rather than the adapter count, because the rows are
        // read through getChildAt below.
        waitUntil(() -> shown(list) && list.getChildCount() == 2);

        System.out.println("Screen: channel " + text(main.findViewById(R.id.channelValueText))
                + ", " + (shown(main.findViewById(R.id.createNewButton)) ? "\"+\" button" : "no \"+\" button"));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(text(row.findViewById(R.id.playlistName))).append(" | ")
                    .append(text(row.findViewById(R.id.playlistVersion))).append(" | ")
                    .append(text(row.findViewById(R.id.playlistTimestamp))).append('\n');
        }
        System.out.print("Projects:\n" + rows);
        // Rows appear in the order the projects were saved, as name, version and timestamp joined
        // with " | ".
        assertEquals("Demo tour | v3 | 2024-05-14T10:30:00\nSecond tour | v1 | 2024-06-01T08:00:00\n",
                rows.toString());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
