package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

/**
 * A file of an item, stored under the channel folder at storePath. The etag tells whether a
 * stored copy is current.
 */
public class FileContent implements Serializable {
    private static final long serialVersionUID = -3390512646140512718L;
    /**
     * Relative path, for example "media/track1.wav". It needs an extension, since the etag file
     * is named by this path minus its last extension.
     */
    protected String storePath;
    protected String etag;
    protected MediaInfo mediaInfo;

    public String getStorePath() {
        return storePath;
    }

    public void setStorePath(String storePath) {
        this.storePath = storePath;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /**
     * Media metadata of the file.
     */
    public static class MediaInfo implements Serializable {
        private static final long serialVersionUID = 2841957306127744518L;
        /**
         * Length in milliseconds. For example, 1500 is 1.5 s.
         */
        protected Long mediaDuration;

        public Long getMediaDuration() {
            return mediaDuration;
        }

        public void setMediaDuration(Long mediaDuration) {
            this.mediaDuration = mediaDuration;
        }
    }
}
