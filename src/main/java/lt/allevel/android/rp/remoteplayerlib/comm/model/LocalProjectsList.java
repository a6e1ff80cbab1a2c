/*
 * Serializable holder of one list of playlists; the setter stores and the getter returns the same
 * list reference, so changes made through either side are shared.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;
import java.util.List;

/**
 * The saved projects, as stored in projects.json: { "playlists": [ ... ] }.
 */
public class LocalProjectsList implements Serializable {
    private static final long serialVersionUID = 6620384527195837041L;
    protected List<Playlist> playlists;

    public List<Playlist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }
}
