/*
 * Three constants naming playlist modes, with no fields or behaviour of their own.
 */
package lt.allevel.android.rp.remoteplayerlib.comm;

public enum PlaylistMode
{
    AUDIENCE,
    GUIDE,
    MONITORING
}
