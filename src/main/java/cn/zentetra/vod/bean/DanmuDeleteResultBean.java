/*
 * Carries the id of a deleted danmu and a message; an absent id reads as 0 and an absent msg reads
 * as null.
 */
package cn.zentetra.vod.bean;

public class DanmuDeleteResultBean {
    private int danmu_id;
    private String msg;

    public int getDanmuId() { return danmu_id; }

    public String getMsg() { return msg; }

    public void setDanmuId(int danmu_id) { this.danmu_id = danmu_id; }

    public void setMsg(String msg) { this.msg = msg; }

    @Override
    public String toString() {
        return "DanmuDeleteResultBean{" +
                "danmu_id=" + danmu_id +
                ", msg='" + msg + '\'' +
                '}';
    }
}
