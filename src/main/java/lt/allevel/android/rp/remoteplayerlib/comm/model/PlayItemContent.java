/*
 * Abstract serializable base for a playlist item's content: an id, a media file and an optional
 * subtitles file. Equality and hashing use only the id.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;
import java.util.Objects;

public abstract class PlayItemContent implements Serializable {
    private static final long serialVersionUID = 3642572808826432298L;
    protected Long id; // This playlist item contents
    protected FileContent mediaFile;
    protected FileContent subtitlesFile;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public FileContent getMediaFile() {
        return mediaFile;
    }

    public void setMediaFile(FileContent mediaFile) {
        this.mediaFile = mediaFile;
    }

    public FileContent getSubtitlesFile() {
        return subtitlesFile;
    }

    public void setSubtitlesFile(FileContent subtitlesFile) {
        this.subtitlesFile = subtitlesFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayItemContent)) return false;
        PlayItemContent that = (PlayItemContent) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
