/*
 * Read-only holder that Gson fills from the keys named in @SerializedName. It carries a version
 * number and key, startup data, a free-form config map, scene names, client OS and version,
 * platform, generation time and update-check data. It has only getters, so values come from
 * deserialization, and every field stays null or 0 until then.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class AppBootstrapBean {
    @SerializedName("version")
    private long version;
    @SerializedName("versionKey")
    private String versionKey;
    @SerializedName("startup")
    private StartBean startup;
    /**
     * Values are untyped Objects, so callers must check or cast each entry themselves.
     */
    @SerializedName("configs")
    private Map<String, Object> configs;
    @SerializedName("scenes")
    private List<String> scenes;
    @SerializedName("clientOs")
    private String clientOs;
    @SerializedName("clientVersion")
    private String clientVersion;
    @SerializedName("platform")
    private String platform;
    /**
     * Kept as the raw string; nothing parses it here.
     */
    @SerializedName("generatedAt")
    private String generatedAt;
    @SerializedName("updateCheck")
    private AppUpdateBean updateCheck;

    public long getVersion() {
        return version;
    }

    public String getVersionKey() {
        return versionKey;
    }

    public StartBean getStartup() {
        return startup;
    }

    public AppUpdateBean getUpdateCheck() {
        return updateCheck;
    }

    public Map<String, Object> getConfigs() {
        return configs;
    }

    public List<String> getScenes() {
        return scenes;
    }

    public String getClientOs() {
        return clientOs;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getGeneratedAt() {
        return generatedAt;
    }
}
