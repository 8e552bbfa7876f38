package cn.zentetra.vod.bean;

import org.litepal.crud.LitePalSupport;

/**
 * A play record: which movie, line and episode was watched, and how far. Kept on the device as a
 * LitePal row (looked up by vodName, playSourceIndex and urlIndex) and also built from the
 * account's watch history.
 */
public class PlayScoreBean extends LitePalSupport {

    private int vodId;
    /** Served watch-history record id; 0 for records made on this device. */
    private int recordId;
    private String vodName;
    private String vodImgUrl;
    /** The watched episode's label, such as "第3集"; empty for a movie. */
    private String vodSelectedWorks;
    /** 3 for a record with an episode label, 1 without. */
    private int typeId;
    /** Index of the play line. */
    private int playSourceIndex;
    /** Index of the episode within the line. */
    private int urlIndex;
    private int goEpisodeId;
    /** Fraction watched, 0 to 1. */
    private float percentage;
    /** Position reached: milliseconds, or seconds when progressInSeconds is true. */
    private long curProgress;
    private long durationSeconds;
    private boolean progressInSeconds;
    /** Last watched, epoch seconds. */
    private long lastViewTime;
    /** "mobile", "tv" or "pc". */
    private String deviceType;
    /** Selected in the history list's edit mode. */
    private transient boolean select;

    public int getVodId() {
        return vodId;
    }

    public void setVodId(int vodId) {
        this.vodId = vodId;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public String getVodName() {
        return vodName;
    }

    public void setVodName(String vodName) {
        this.vodName = vodName;
    }

    public String getVodImgUrl() {
        return vodImgUrl;
    }

    public void setVodImgUrl(String vodImgUrl) {
        this.vodImgUrl = vodImgUrl;
    }

    public String getVodSelectedWorks() {
        return vodSelectedWorks;
    }

    public void setVodSelectedWorks(String vodSelectedWorks) {
        this.vodSelectedWorks = vodSelectedWorks;
    }

    /**
     * The movie name followed by the episode label when there is one: "名称 第3集".
     */
    public String getDisplayTitleForList() {
        String name = vodName == null ? "" : vodName;
        if (vodSelectedWorks == null || vodSelectedWorks.trim().isEmpty()) {
            return name;
        }
        return name + " " + vodSelectedWorks.trim();
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getPlaySourceIndex() {
        return playSourceIndex;
    }

    public void setPlaySourceIndex(int playSourceIndex) {
        this.playSourceIndex = playSourceIndex;
    }

    public int getUrlIndex() {
        return urlIndex;
    }

    public void setUrlIndex(int urlIndex) {
        this.urlIndex = urlIndex;
    }

    public int getGoEpisodeId() {
        return goEpisodeId;
    }

    public void setGoEpisodeId(int goEpisodeId) {
        this.goEpisodeId = goEpisodeId;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public long getCurProgress() {
        return curProgress;
    }

    public void setCurProgress(long curProgress) {
        this.curProgress = curProgress;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(long durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public boolean isProgressInSeconds() {
        return progressInSeconds;
    }

    public void setProgressInSeconds(boolean progressInSeconds) {
        this.progressInSeconds = progressInSeconds;
    }

    public long getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(long lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
