/*
 * Payment channel with a code, two names, a pay type and a status mapped by @SerializedName; only
 * the code and a display name are exposed.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

public class PayChannelBean {
    
    @SerializedName("channelCode")
    private String channelCode;
    @SerializedName("channelName")
    private String channelName;
    @SerializedName("displayName")
    private String displayName;
    @SerializedName("payType")
    private String payType;
    @SerializedName("status")
    private int status;
    
    public String getChannelCode() {
        return channelCode;
    }
    
    public String getDisplayName() {
        // Falls back to channelName when displayName is null, empty or only whitespace; for
        // example, "  " yields channelName, which may itself be null.
        if (displayName != null && !displayName.trim().isEmpty()) {
            return displayName;
        }
        return channelName;
    }
}
