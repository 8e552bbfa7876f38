package cn.zentetra.vod.bean;

import eb.c_2;

public class PayChannelBean {
    
    @c_2("channelCode")
    private String channelCode;
    @c_2("channelName")
    private String channelName;
    @c_2("displayName")
    private String displayName;
    @c_2("payType")
    private String payType;
    @c_2("status")
    private int status;
    
    public String getChannelCode() {
        return channelCode;
    }
    
    /**
     * Falls back to channelName when displayName is null, empty or only whitespace. For example, "
     * " yields channelName, which may itself be null. A non-blank displayName is returned
     * untrimmed.
     */
    public String getDisplayName() {
        if (displayName != null && !displayName.trim().isEmpty()) {
            return displayName;
        }
        return channelName;
    }
}
