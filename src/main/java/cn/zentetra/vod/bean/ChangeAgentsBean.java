/*
 * Holds a status code and a message; unlike BaseResult it has no payload and no success check.
 */
package cn.zentetra.vod.bean;

public class ChangeAgentsBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
