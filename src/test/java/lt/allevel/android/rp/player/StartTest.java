package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartWritesAnEmptyProjectListAndShowsIt() {
        MainActivity main = startMain().get();
        waitUntil(() -> new File(filesDir(), "projects.json").exists());
        RecyclerView list = main.findViewById(R.id.projectsList);
        waitUntil(() -> shown(list));
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(shown(main.findViewById(R.id.createNewButton)));
    }
}
