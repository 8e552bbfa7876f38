/*
 * Holds a single info String behind a getter and setter.
 */
package cn.zentetra.vod.bean;

public class GoldWithdrawBean {
    private String info;

    public String getInfo() {
        return this.info;
    }

    public void setInfo(String mInfo) {
        this.info = mInfo;
    }
}
