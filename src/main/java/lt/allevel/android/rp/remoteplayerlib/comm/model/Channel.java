package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

/**
 * The channel a playlist is published on. urlId is the id used in the server URLs and as the
 * local folder name.
 */
public class Channel implements Serializable {
    private static final long serialVersionUID = 4187230935716270431L;
    protected String urlId;
    protected String name;

    public String getUrlId() {
        return urlId;
    }

    public void setUrlId(String urlId) {
        this.urlId = urlId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
