/*
 * Callbacks for loading a playlist and then its data; each stage reports either success or the
 * Throwable that failed it.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import lt.allevel.android.rp.remoteplayerlib.comm.PlaylistMode;

public interface PlLoadProgressListener {
    void onPlaylistLoaded(Playlist playlist, PlaylistMode mode);
    void onPlaylistLoadError(Throwable err);
    void onPlDataLoaded();
    void onPlDataLoadError(Throwable err);
}
