/*
 * Serializable data holder for one playlist: its identity and version, the channel and project it
 * belongs to, the ordered items, two extra tracks kept outside the item list, translation settings
 * and BLE effector settings. Every getter returns the stored reference and every setter replaces
 * it, so lists such as items and languages are shared with callers. Wrapper-typed fields stay null
 * until set, while the boolean flag defaults to false.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * A playlist as the server sends it for a channel, and as it is stored in playlist.json and
 * projects.json.
 */
public class Playlist implements Serializable {
    /**
     * Fixed so that Java serialization keeps accepting stored instances after compatible field
     * changes; changing it makes objects written earlier fail to deserialize.
     */
    private static final long serialVersionUID = 8057319260418352764L;
    protected Long id;
    protected String name;
    protected Integer version;
    /**
     * LocalDateTime holds no time zone or offset, so this is a wall-clock value whose zone must be
     * agreed by whoever writes and reads it.
     */
    protected LocalDateTime lastModified;
    protected Channel activeChannel;
    protected Project project;
    protected List<PlayItem> items;
    /**
     * Played for the waiting and pause sources. Neither is one of the items.
     */
    protected PlayItem waitingTrack;
    protected PlayItem pauseTrack;
    /**
     * Allowed drift in milliseconds before the player seeks. Null keeps the player's default.
     */
    protected Integer syncLimit;
    /**
     * A primitive, so an unset value reads as false rather than null.
     */
    protected boolean translationsEnabled;
    /**
     * The language of the items' own content. languages lists the translation languages.
     */
    protected String defaultLanguage;
    protected List<String> languages;
    protected BleEffectorsConfig bleEffectorsConfig;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public LocalDateTime getLastModified() {
        return lastModified;
    }

    public void setLastModified(LocalDateTime lastModified) {
        this.lastModified = lastModified;
    }

    public Channel getActiveChannel() {
        return activeChannel;
    }

    public void setActiveChannel(Channel activeChannel) {
        this.activeChannel = activeChannel;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * The live list is returned, so adding or removing items through it changes this playlist.
     */
    public List<PlayItem> getItems() {
        return items;
    }

    public void setItems(List<PlayItem> items) {
        this.items = items;
    }

    public PlayItem getWaitingTrack() {
        return waitingTrack;
    }

    public void setWaitingTrack(PlayItem waitingTrack) {
        this.waitingTrack = waitingTrack;
    }

    public PlayItem getPauseTrack() {
        return pauseTrack;
    }

    public void setPauseTrack(PlayItem pauseTrack) {
        this.pauseTrack = pauseTrack;
    }

    /**
     * May return null; unboxing it into an int without a check throws NullPointerException.
     */
    public Integer getSyncLimit() {
        return syncLimit;
    }

    public void setSyncLimit(Integer syncLimit) {
        this.syncLimit = syncLimit;
    }

    public boolean isTranslationsEnabled() {
        return translationsEnabled;
    }

    public void setTranslationsEnabled(boolean translationsEnabled) {
        this.translationsEnabled = translationsEnabled;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public void setLanguages(List<String> languages) {
        this.languages = languages;
    }

    public BleEffectorsConfig getBleEffectorsConfig() {
        return bleEffectorsConfig;
    }

    public void setBleEffectorsConfig(BleEffectorsConfig bleEffectorsConfig) {
        this.bleEffectorsConfig = bleEffectorsConfig;
    }
}
