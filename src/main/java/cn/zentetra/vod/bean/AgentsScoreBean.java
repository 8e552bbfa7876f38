/*
 * Holds one integer score with a getter and a setter.
 */
package cn.zentetra.vod.bean;

public class AgentsScoreBean {
    private int score;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
