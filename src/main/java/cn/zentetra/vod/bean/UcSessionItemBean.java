package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A signed-in session of the account (user-center/session/list). The String getters return ""
 * for a missing value, except getLastActiveAtValue, which returns null.
 */
public class UcSessionItemBean {

    @SerializedName("deviceId")
    private String deviceId;
    @SerializedName("sessionNo")
    private String sessionNo;
    @SerializedName("clientRegion")
    private String clientRegion;
    @SerializedName("lastActiveAt")
    private String lastActiveAt;

    public String getDeviceIdValue() {
        return deviceId == null ? "" : deviceId;
    }

    public String getSessionNoValue() {
        return sessionNo == null ? "" : sessionNo;
    }

    public String getClientRegionValue() {
        return clientRegion == null ? "" : clientRegion;
    }

    public String getLastActiveAtValue() {
        return lastActiveAt;
    }
}
