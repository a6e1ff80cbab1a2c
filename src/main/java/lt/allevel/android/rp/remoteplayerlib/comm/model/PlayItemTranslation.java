/*
 * Play item content for one language, adding a language code; equality still compares only the
 * inherited id.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

public class PlayItemTranslation extends PlayItemContent implements Serializable {
    private static final long serialVersionUID = -6950415875389307834L;
    protected String langCode;

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }
}
