/*
 * Holds a single message string with a getter and a setter.
 */
package cn.zentetra.vod.bean;

public class CardBuyBean {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
