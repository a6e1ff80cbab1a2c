/*
 * Serializable video metadata for a media file. Format and encoding are free-form strings;
 * bitrate, frame width and height and length in milliseconds are boxed numbers that stay null
 * until set.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

public class FileContentVideoInfo implements Serializable {
    private static final long serialVersionUID = 7700387804212911847L;
    protected String videoFormat;
    protected String videoEncodingType;
    protected Long videoBitrate;
    /**
     * Width and height are stored separately, and either may be null without the other.
     */
    protected Integer videoWidth;
    protected Integer videoHeight;
    /**
     * Length in milliseconds, a Long like the audio length in FileContentAudioInfo.
     */
    protected Long videoLengthMs;

    public String getVideoFormat() {
        return videoFormat;
    }

    public void setVideoFormat(String videoFormat) {
        this.videoFormat = videoFormat;
    }

    public String getVideoEncodingType() {
        return videoEncodingType;
    }

    public void setVideoEncodingType(String videoEncodingType) {
        this.videoEncodingType = videoEncodingType;
    }

    public Long getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(Long videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public Integer getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(Integer videoWidth) {
        this.videoWidth = videoWidth;
    }

    public Integer getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(Integer videoHeight) {
        this.videoHeight = videoHeight;
    }

    public Long getVideoLengthMs() {
        return videoLengthMs;
    }

    public void setVideoLengthMs(Long videoLengthMs) {
        this.videoLengthMs = videoLengthMs;
    }
}
