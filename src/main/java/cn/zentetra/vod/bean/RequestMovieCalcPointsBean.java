/*
 * Holds the day count and the points worked out for it when requesting a film.
 */
package cn.zentetra.vod.bean;

/**
 * 求片积分计算响应
 */
public class RequestMovieCalcPointsBean {

    private int days;
    private int points;

    public int getDays() { return days; }
    public int getPoints() { return points; }

    public void setDays(int days) { this.days = days; }
    public void setPoints(int points) { this.points = points; }
}
