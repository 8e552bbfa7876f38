/*
 * Holds the background item that was applied plus a message, both returned after setting a
 * background.
 */
package cn.zentetra.vod.bean;

/**
 * 设置背景响应
 */
public class SetBackgroundBean {

    public UserBackgroundBean.BackgroundItem getBackground() { return background; }
    public String getMsg() { return msg; }

    public void setBackground(UserBackgroundBean.BackgroundItem background) { this.background = background; }
    public void setMsg(String msg) { this.msg = msg; }

    private UserBackgroundBean.BackgroundItem background;
    private String msg;
}
