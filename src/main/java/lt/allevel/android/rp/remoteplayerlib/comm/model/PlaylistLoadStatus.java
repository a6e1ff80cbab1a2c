/*
 * Playlist loading states, including a missing playlist and a load error.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

public enum PlaylistLoadStatus {
    INIT,
    LOCAL_PROJECTS_LOADED,
    NO_PLAYLIST,
    LOADING,
    LOADED,
    LOAD_ERROR,
}
