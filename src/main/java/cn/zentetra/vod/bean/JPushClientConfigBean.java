/*
 * Holds an app key and an apnsProduction flag, each read and written unchecked.
 */
package cn.zentetra.vod.bean;

public class JPushClientConfigBean {
    
    private String appKey;
    /**
     * This is a boxed Boolean, so null means unset, which is distinct from false, and unboxing a
     * null throws.
     */
    private Boolean apnsProduction;
    
    public Boolean getApnsProduction() {
        return apnsProduction;
    }
    
    public String getAppKey() {
        return appKey;
    }
    
    public void setApnsProduction(Boolean apnsProduction) {
        this.apnsProduction = apnsProduction;
    }
    
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
