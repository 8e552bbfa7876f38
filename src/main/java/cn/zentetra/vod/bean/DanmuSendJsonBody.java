package cn.zentetra.vod.bean;

import eb.c_2;

public class DanmuSendJsonBody {
    @c_2("filmId") public int filmId;
    @c_2("appearAt") public double appearAt;
    @c_2("content") public String content;
    @c_2("danmakuType") public String danmakuType;
    @c_2("color") public String color;
    /**
     * danmakuType and color are adjacent Strings, so swapping them compiles. appearAt is a double,
     * unlike the int at_time in DanmuBean.
     */
    public DanmuSendJsonBody(int filmId, double appearAt, String content,
                              String danmakuType, String color) {
        this.filmId = filmId;
        this.appearAt = appearAt;
        this.content = content; this.danmakuType = danmakuType; this.color = color;
    }
}
