package cn.zentetra.vod.bean;

import eb.c_2;

/**
 * No setter or constructor in this class assigns these fields.
 */
public class PlatformConfigBean {
    @c_2("id")
    private long id;
    @c_2("label")
    private String label;
    @c_2("platform")
    private String platform;
    @c_2("scene")
    private String scene;
    @c_2("updatedAt")
    private String updatedAt;
    /**
     * value is kept as a raw String, and any typing is left to the caller.
     */
    @c_2("value")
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
