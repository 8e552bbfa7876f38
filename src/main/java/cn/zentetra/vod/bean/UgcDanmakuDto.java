/*
 * Holds one user danmaku as parsed from JSON and turns it into the danmu object used elsewhere.
 * getDanmuMode maps the type text to a numeric position. toDanmu combines that position with the
 * nearest color id from DisplayOptions, the floored appear time and an ownership flag for the
 * given user.
 */
package cn.zentetra.vod.bean;

import app.session.DisplayOptions;

import com.google.gson.annotations.SerializedName;

public class UgcDanmakuDto {
    @SerializedName("id")
    private long id;

    @SerializedName("filmId")
    private long filmId;

    @SerializedName("appearAt")
    private double appearAt;

    @SerializedName("danmakuType")
    private String danmakuType;

    @SerializedName("color")
    private String color;

    @SerializedName("content")
    private String content;

    @SerializedName("createdAt")
    private String createdAt;

    @SerializedName("likeCount")
    private int likeCount;

    @SerializedName("status")
    private int status;

    @SerializedName("uid")
    private long uid;

    @SerializedName("uname")
    private String uname;

    @SerializedName("filmName")
    private String filmName;

    /** Whether the signed-in caller has liked it. */
    @SerializedName("liked")
    private boolean liked;

    public double getAppearAt() {
        return appearAt;
    }

    public String getColor() {
        return color;
    }

    /**
     * Snaps the raw color to the nearest known color id, then returns that id's name.
     */
    public String getDisplayColor() {
        return DisplayOptions.colorName(DisplayOptions.nearestColorId(color));
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDanmakuType() {
        return danmakuType;
    }

    public long getFilmId() {
        return filmId;
    }

    public String getFilmName() {
        return filmName;
    }

    /**
     * Always the literal "default", whatever danmakuType holds.
     */
    public String getDefaultType() {
        return "default";
    }

    public long getId() {
        return id;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Trims and lowercases the type, so " TOP " yields 2 and "bottom" yields 3; null, empty or any
     * other text yields 1.
     */
    public int getDanmuMode() {
        String type = danmakuType == null ? "" : danmakuType.trim().toLowerCase();
        switch (type) {
            case "top":
                return 2;
            case "bottom":
                return 3;
            default:
                return 1;
        }
    }

    public String getModeLabel() {
        return DisplayOptions.positionName(getDanmuMode());
    }

    public int getStatus() {
        return status;
    }

    /**
     * Converts seconds to milliseconds with rounding: 12.3456 gives 12345.6, which rounds to
     * 12346.
     */
    public long getAppearAtMillis() {
        return Math.round(appearAt * 1000d);
    }

    public long getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    /**
     * Always false; no field here marks anonymity.
     */
    public boolean isAnonymous() {
        return false;
    }

    /**
     * A userId of zero or less never matches, so a caller passing 0 owns nothing, even a danmaku
     * whose uid is 0.
     */
    public boolean isOwnedBy(long userId) {
        return userId > 0 && uid == userId;
    }

    public DanmuSendResultBean.Danmu toDanmu(long currentUserId) {
        DanmuSendResultBean.Danmu danmu = new DanmuSendResultBean.Danmu();
        int colorId = DisplayOptions.nearestColorId(color);
        int mode = getDanmuMode();
        // Narrowing casts keep only the low 32 bits of id here and of uid below.
        danmu.setDanmuId((int) id);
        // The appear time is floored to whole seconds, so 12.9 becomes 12, unlike the rounded
        // millisecond value.
        danmu.setAtTime((int) Math.floor(appearAt));
        danmu.setContent(content == null ? "" : content);
        danmu.setVodId(String.valueOf(filmId));
        danmu.setStatus(status);
        danmu.setColorId(colorId);
        // Font size is always 1 and does not come from the data.
        danmu.setFontSizeId(1);
        danmu.setPositionId(mode);
        danmu.setDianzanNum(likeCount);
        danmu.setUserId((int) uid);
        danmu.setLiked(liked);
        danmu.setMine(isOwnedBy(currentUserId));
        danmu.setUserNickName(uname);
        return danmu;
    }
}
