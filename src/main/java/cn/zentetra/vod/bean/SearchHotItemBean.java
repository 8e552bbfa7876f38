/*
 * One trending search term with a badge, link target and tag colors; Serializable so it can be
 * passed between screens or saved.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchHotItemBean implements Serializable {
    /**
     * Fixed version id keeps saved instances readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String keyword;
    private String badge;
    /**
     * The annotated fields map snake_case response keys onto camelCase names; keyword and badge
     * are matched by their field names.
     */
    @SerializedName("link_type")
    private String linkType;
    @SerializedName("link_value")
    private String linkValue;
    @SerializedName("tag_color")
    private String tagColor;
    @SerializedName("tag_color_hover")
    private String tagColorHover;

    public String getBadge() {
        return badge;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getLinkValue() {
        return linkValue;
    }

    public String getTagColor() {
        return tagColor;
    }

    public String getTagColorHover() {
        return tagColorHover;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public void setLinkValue(String linkValue) {
        this.linkValue = linkValue;
    }

    public void setTagColor(String tagColor) {
        this.tagColor = tagColor;
    }

    public void setTagColorHover(String tagColorHover) {
        this.tagColorHover = tagColorHover;
    }
}
