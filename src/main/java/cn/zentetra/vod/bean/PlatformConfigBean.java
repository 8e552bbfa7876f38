/*
 * Holds one platform configuration entry, a labelled value tied to a platform and a scene, parsed
 * from JSON via SerializedName keys and exposed read-only through getters.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

public class PlatformConfigBean {
    @SerializedName("id")
    private long id;
    @SerializedName("label")
    private String label;
    @SerializedName("platform")
    private String platform;
    @SerializedName("scene")
    private String scene;
    /**
     * Kept as the raw string from the payload; nothing here parses it into a date.
     */
    @SerializedName("updatedAt")
    private String updatedAt;
    /**
     * The setting itself as text; callers convert it to whatever type the scene needs.
     */
    @SerializedName("value")
    private String value;

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPlatform() {
        return platform;
    }

    public String getScene() {
        return scene;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getValue() {
        return value;
    }
}
