/*
 * Holds a single url String, which is null until setUrl is called.
 */
package cn.zentetra.vod.bean;

public class PayTipBean {
    
    private String url;
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
}
