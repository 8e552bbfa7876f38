/*
 * Holds an app key and a channel name for client configuration, each with a plain getter and
 * setter.
 */
package cn.zentetra.vod.bean;

public class UMengClientConfigBean {
    private String appKey;
    private String channel;

    public String getAppKey() {
        return this.appKey;
    }

    public String getChannel() {
        return this.channel;
    }

    public void setAppKey(String str) {
        this.appKey = str;
    }

    public void setChannel(String str) {
        this.channel = str;
    }
}
