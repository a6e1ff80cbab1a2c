/*
 * Serializable audio metadata for a media file. Format, encoding and channel layout are free-form
 * strings, while bitrate, length in milliseconds and sampling rate are boxed numbers that stay
 * null until set.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;

public class FileContentAudioInfo implements Serializable {
    private static final long serialVersionUID = 7188510370884133587L;
    protected String audioFormat;
    protected String audioEncodingType;
    /**
     * Held as a String rather than a count, so any channel description is stored exactly as given.
     */
    protected String audioChannels;
    /**
     * A Long with no unit fixed by this class; the value is stored as set.
     */
    protected Long audioBitrate;
    protected Long audioLengthMs;
    /**
     * Null when the sampling rate is unknown or not set.
     */
    protected Integer audioSamplingRate;

    public String getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
    }

    public String getAudioEncodingType() {
        return audioEncodingType;
    }

    public void setAudioEncodingType(String audioEncodingType) {
        this.audioEncodingType = audioEncodingType;
    }

    public String getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(String audioChannels) {
        this.audioChannels = audioChannels;
    }

    public Long getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(Long audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public Long getAudioLengthMs() {
        return audioLengthMs;
    }

    public void setAudioLengthMs(Long audioLengthMs) {
        this.audioLengthMs = audioLengthMs;
    }

    public Integer getAudioSamplingRate() {
        return audioSamplingRate;
    }

    public void setAudioSamplingRate(Integer audioSamplingRate) {
        this.audioSamplingRate = audioSamplingRate;
    }
}
