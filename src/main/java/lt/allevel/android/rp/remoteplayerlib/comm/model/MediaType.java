/*
 * Kinds of media content; OTHER covers anything not listed.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

public enum MediaType {
    AUDIO,
    VIDEO,
    IMAGE,
    SUBTITLES,
    OTHER,
}
