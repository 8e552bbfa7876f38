/*
 * Holds one danmu entry: its content, its timing, the owning vod and user, its like count and
 * state, and its style ids. Fields are snake_case while accessors are camelCase, so a mapper that
 * reads fields by name would match snake_case keys such as danmu_id. Setters store values without
 * checks.
 */
package cn.zentetra.vod.bean;

public class DanmuBean {
    private int danmu_id;
    private String content;
    /**
     * vod_id is an int here, but the nested Danmu in DanmuSendResultBean keeps it as a String, so
     * values must be converted when moved between the two.
     */
    private int vod_id;
    /**
     * at_time is an int and danmu_time below is a long; the shown code gives neither a unit.
     */
    private int at_time;
    private int user_id;
    private long danmu_time;
    private int status;
    private int dianzan_num;
    /**
     * The boolean fields use isLiked and isMine with setLiked and setMine, rather than accessor
     * names built from is_liked and is_mine.
     */
    private boolean is_liked;
    private boolean is_mine;
    private String user_nick_name;
    private String user_portrait_thumb;
    /**
     * These three are bare int ids that nothing here checks against any table; an unset id reads
     * as 0.
     */
    private int color_id;
    private int font_size_id;
    private int position_id;

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    public void setUserNickName(String user_nick_name) {
        this.user_nick_name = user_nick_name;
    }

    public void setUserPortraitThumb(String user_portrait_thumb) {
        this.user_portrait_thumb = user_portrait_thumb;
    }

    public void setVodId(int vod_id) {
        this.vod_id = vod_id;
    }

    public int getAtTime() { return at_time; }

    public int getColorId() { return color_id; }

    public String getContent() { return content; }

    public int getDanmuId() { return danmu_id; }

    public long getDanmuTime() { return danmu_time; }

    public int getDianzanNum() { return dianzan_num; }

    public int getFontSizeId() { return font_size_id; }

    public int getPositionId() { return position_id; }

    public int getStatus() { return status; }

    public int getUserId() { return user_id; }

    public String getUserNickName() { return user_nick_name; }

    public String getUserPortraitThumb() { return user_portrait_thumb; }

    public int getVodId() { return vod_id; }

    public boolean isLiked() { return is_liked; }

    public boolean isMine() { return is_mine; }

    public void setAtTime(int at_time) { this.at_time = at_time; }

    public void setColorId(int color_id) { this.color_id = color_id; }

    public void setContent(String content) { this.content = content; }

    public void setDanmuId(int danmu_id) { this.danmu_id = danmu_id; }

    public void setDanmuTime(long danmu_time) { this.danmu_time = danmu_time; }

    @Override
    public String toString() {
        // Lists every field, with content, nickname and thumbnail in single quotes; a null String
        // prints as null.
        return "DanmuBean{" +
                "danmu_id=" + danmu_id +
                ", content='" + content + '\'' +
                ", vod_id=" + vod_id +
                ", at_time=" + at_time +
                ", user_id=" + user_id +
                ", danmu_time=" + danmu_time +
                ", status=" + status +
                ", dianzan_num=" + dianzan_num +
                ", is_liked=" + is_liked +
                ", is_mine=" + is_mine +
                ", user_nick_name='" + user_nick_name + '\'' +
                ", user_portrait_thumb='" + user_portrait_thumb + '\'' +
                ", color_id=" + color_id +
                ", font_size_id=" + font_size_id +
                ", position_id=" + position_id +
                '}';
    }

    public void setDianzanNum(int dianzan_num) { this.dianzan_num = dianzan_num; }

    public void setFontSizeId(int font_size_id) { this.font_size_id = font_size_id; }

    public void setLiked(boolean is_liked) { this.is_liked = is_liked; }

    public void setMine(boolean is_mine) { this.is_mine = is_mine; }

    public void setPositionId(int position_id) { this.position_id = position_id; }

    public void setStatus(int status) { this.status = status; }
}
