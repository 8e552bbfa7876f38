package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Builds a JSON body with five public fields, all set by the constructor; each SerializedName key
 * equals its field name.
 */
public class DanmuSendJsonBody {
    @SerializedName("filmId") public int filmId;
    /**
     * appearAt is a double, unlike the int at_time in DanmuBean, so fractional values pass
     * through.
     */
    @SerializedName("appearAt") public double appearAt;
    @SerializedName("content") public String content;
    @SerializedName("danmakuType") public String danmakuType;
    @SerializedName("color") public String color;
    public DanmuSendJsonBody(int filmId, double appearAt, String content,
                              String danmakuType, String color) {
        this.filmId = filmId;
        this.appearAt = appearAt;
        this.content = content; this.danmakuType = danmakuType; this.color = color;
    }
}
