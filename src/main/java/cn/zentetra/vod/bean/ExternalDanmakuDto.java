/*
 * Turns one external danmaku entry into display-ready values. The raw color goes through
 * DisplayOptions.nearestColorId and then colorName. The font size becomes one of two levels, and
 * the type becomes one of three positions.
 */
package cn.zentetra.vod.bean;

import app.session.DisplayOptions;

import com.google.gson.annotations.SerializedName;

public class ExternalDanmakuDto {
    @SerializedName("appearAt")
    private double appearAt;

    @SerializedName("content")
    private String content;

    @SerializedName("color")
    private String color;

    @SerializedName("fontSize")
    private String fontSize;

    @SerializedName("danmakuType")
    private String danmakuType;

    public double getAppearAt() {
        return appearAt;
    }

    public String getContent() {
        return content;
    }

    public String getColor() {
        return DisplayOptions.colorName(DisplayOptions.nearestColorId(color));
    }

    /**
     * Keeps only the digits before parsing, so "16px" gives 16 and "small", while "24px" gives
     * "default"; null, digit-free or too-long input falls through to "default".
     */
    public String getFontSizeLevel() {
        if (fontSize != null) {
            String digits = fontSize.replaceAll("[^0-9]", "");
            try {
                if (!digits.isEmpty() && Integer.parseInt(digits) <= 18) {
                    return "small";
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return "default";
    }

    /**
     * Matching ignores case and surrounding spaces, so " Top" gives "top"; null or any other type
     * gives "roll".
     */
    public String getPosition() {
        String type = danmakuType == null ? "" : danmakuType.trim().toLowerCase();
        if ("top".equals(type)) {
            return "top";
        }
        if ("bottom".equals(type)) {
            return "bottom";
        }
        return "roll";
    }

    /**
     * Seconds become rounded milliseconds, e.g. 12.3456 gives 12346.
     */
    public long getAppearAtMillis() {
        return Math.round(appearAt * 1000.0d);
    }
}
