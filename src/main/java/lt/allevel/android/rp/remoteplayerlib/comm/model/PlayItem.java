package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;
import java.util.List;

/**
 * A playlist item: its own content plus one translation per language. Identity is the id alone,
 * as in PlayItemContent.
 */
public class PlayItem extends PlayItemContent implements Serializable {
    private static final long serialVersionUID = -1672401594307184285L;
    protected Integer seqNum;
    protected String title;
    protected List<PlayItemTranslation> translations;
    /**
     * Crossfade lengths in milliseconds: fadeInMs when this item starts, fadeOutMs when it stops.
     */
    protected Long fadeInMs;
    protected Long fadeOutMs;
    protected boolean nextButtonEnabled;
    /**
     * Track position in milliseconds from which the "next" button shows.
     */
    protected Long trackPosNextButtonAppears;
    protected PlayItemTriggers triggers;

    public Integer getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(Integer seqNum) {
        this.seqNum = seqNum;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<PlayItemTranslation> getTranslations() {
        return translations;
    }

    public void setTranslations(List<PlayItemTranslation> translations) {
        this.translations = translations;
    }

    public Long getFadeInMs() {
        return fadeInMs;
    }

    public void setFadeInMs(Long fadeInMs) {
        this.fadeInMs = fadeInMs;
    }

    public Long getFadeOutMs() {
        return fadeOutMs;
    }

    public void setFadeOutMs(Long fadeOutMs) {
        this.fadeOutMs = fadeOutMs;
    }

    public boolean isNextButtonEnabled() {
        return nextButtonEnabled;
    }

    public void setNextButtonEnabled(boolean nextButtonEnabled) {
        this.nextButtonEnabled = nextButtonEnabled;
    }

    public Long getTrackPosNextButtonAppears() {
        return trackPosNextButtonAppears;
    }

    public void setTrackPosNextButtonAppears(Long trackPosNextButtonAppears) {
        this.trackPosNextButtonAppears = trackPosNextButtonAppears;
    }

    public PlayItemTriggers getTriggers() {
        return triggers;
    }

    public void setTriggers(PlayItemTriggers triggers) {
        this.triggers = triggers;
    }
}
