/*
 * Describes one ranking board: what it measures, over which time range and target, and how many
 * entries to show. Its string getters never return null: a missing value becomes an empty string,
 * and getDisplayName falls back to the board name.
 */
package cn.zentetra.vod.bean;

/**
 * 功能描述: 排行榜
 */
public class RankBoardBean {
    private long id;
    private long contentCategoryId;
    private String name;
    private String displayName;
    private String scopeLabel;
    private String description;
    private String metricType;
    private String displayUnit;
    /**
     * Returned as stored; no clamping or default is applied when it is 0.
     */
    private int displayLimit;
    private String targetType;
    private String timeRange;
    private int sort;
    private String icon;
    private boolean enabled;
    private String customDisplayName;
    private String contentCategoryName;

    public long getId() {
        return id;
    }

    public long getContentCategoryId() {
        return contentCategoryId;
    }

    /**
     * Null becomes "", so every getter built on it is null-free.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    /**
     * Uses displayName only when it is non-null and non-empty, and otherwise getName. For example,
     * displayName null with name "Hot" gives "Hot", displayName "" with name null gives "", and
     * displayName "Top" gives "Top". customDisplayName plays no part in this choice.
     */
    public String getDisplayName() {
        return displayName == null || displayName.length() == 0 ? getName() : displayName;
    }

    public String getScopeLabel() {
        return scopeLabel == null ? "" : scopeLabel;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public String getMetricType() {
        return metricType == null ? "" : metricType;
    }

    public String getDisplayUnit() {
        return displayUnit == null ? "" : displayUnit;
    }

    public int getDisplayLimit() {
        return displayLimit;
    }

    public String getTargetType() {
        return targetType == null ? "" : targetType;
    }

    public String getTimeRange() {
        return timeRange == null ? "" : timeRange;
    }

    public int getSort() {
        return sort;
    }

    public String getIcon() {
        return icon == null ? "" : icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Null becomes ""; callers that want this value must read it here, since getDisplayName does
     * not consult it.
     */
    public String getCustomDisplayName() {
        return customDisplayName == null ? "" : customDisplayName;
    }

    public String getContentCategoryName() {
        return contentCategoryName == null ? "" : contentCategoryName;
    }
}
