/*
 * Pairs the demo channel in audience mode, then checks the language panel: two buttons, English
 * first, each labelled in its own language. Pressing the second button must start PlayerActivity
 * with Lithuanian selected and Lithuanian subtitles resolved.
 */
package lt.allevel.android.rp.player;

import static lt.allevel.android.rp.player.Harness.*;
import static lt.allevel.android.rp.player.Pairing.*;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.player.ui.PlayerActivity;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlayItem;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** Job 7: one button per language, default first, each in its own language; the choice starts the player in it. */
    @Test
    public void choosingALanguageStartsThePlayerInItAndOpensTheModesScreen() {
        MainActivity main = startMain().get();
        pairAs(main, "demo", R.id.modeAudienceBtn);

        assertTrue(shown(main.findViewById(R.id.playerInitFragment)));
        LinearLayout langs = main.findViewById(R.id.langSelectPanel);
        // Demo offers exactly two languages, and the order is checked, not just the set.
        assertEquals(2, langs.getChildCount());
        assertEquals("English", ((Button) langs.getChildAt(0)).getText().toString());
        assertEquals("lietuvių", ((Button) langs.getChildAt(1)).getText().toString());
        // MainActivity must stay open until a language is chosen.
        assertFalse(main.isFinishing());

        // Index 1 is the Lithuanian button, not the default.
        langs.getChildAt(1).performClick();

        assertEquals(PlayerActivity.class.getName(), nextScreen(main).getComponent().getClassName());
        PlaybackService service = service(main);
        assertEquals("lt", service.getSelectedLangCode());
        assertFalse(service.isSelectedLangRtl());
        PlayItem first = service.getSessionClient().getPlaylist().getItems().get(0);
        // Choosing lt switches the first item's subtitles to the _lt file.
        assertEquals("subtitles/track1_lt.srt", service.getPlayerService().resolveSubtitlesContent(first).getStorePath());
    }
}
