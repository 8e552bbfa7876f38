/*
 * Holds one score, kept as a String, with a getter and setter.
 */
package cn.zentetra.vod.bean;

public class GetScoreBean {
    private String score;

    public String getScore() {
        return this.score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
