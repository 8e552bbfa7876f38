/*
 * Holds a status code, a message and a liked flag; liked defaults to false and code defaults to 0
 * when they are never set.
 */
package cn.zentetra.vod.bean;

public class DanmuLikeResultBean {
    private int code;
    private String msg;
    private boolean liked;

    public int getCode() { return code; }

    public String getMsg() { return msg; }

    public boolean isLiked() { return liked; }

    public void setCode(int code) { this.code = code; }

    public void setLiked(boolean liked) { this.liked = liked; }

    public void setMsg(String msg) { this.msg = msg; }

    @Override
    public String toString() {
        // Prints all three fields, with msg in quotes.
        return "DanmuLikeResultBean{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", liked=" + liked +
                '}';
    }
}
