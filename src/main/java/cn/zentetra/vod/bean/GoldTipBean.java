/*
 * Holds two Strings, info and msg, each read and written through its own getter and setter.
 */
package cn.zentetra.vod.bean;

public class GoldTipBean {
    private String info;
    private String msg;

    public String getInfo() {
        return this.info;
    }

    public String getMsg() {
        return this.msg;
    }

    public void setInfo(String mInfo) {
        this.info = mInfo;
    }

    public void setMsg(String mMsg) {
        this.msg = mMsg;
    }
}
