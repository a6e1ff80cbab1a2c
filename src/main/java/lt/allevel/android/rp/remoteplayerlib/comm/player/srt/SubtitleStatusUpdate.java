/*
 * Immutable value pairing subtitle text lines with a language code, a right-to-left flag and the
 * line's override options; all four fields are final and set only in the constructor, which stores
 * the list and map references as given.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.player.srt;

import java.util.List;
import java.util.Map;

/**
 * The subtitle to show now. A null text clears the display.
 */
public class SubtitleStatusUpdate {
    private final List<String> text;
    private final String langCode;
    private final boolean rtl;
    private final Map<String, String> options;

    public SubtitleStatusUpdate(List<String> text, String langCode, boolean rtl, Map<String, String> options) {
        this.text = text;
        this.langCode = langCode;
        this.rtl = rtl;
        this.options = options;
    }

    public List<String> getText() {
        return text;
    }

    public boolean isRtl() {
        return rtl;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
