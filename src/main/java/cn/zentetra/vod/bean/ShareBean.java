/*
 * Holds share text and a score, the score kept as a string exactly as received.
 */
package cn.zentetra.vod.bean;

public class ShareBean {
    private String info;
    private String score;

    public String getInfo() {
        return info;
    }

    public String getScore() {
        return score;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
