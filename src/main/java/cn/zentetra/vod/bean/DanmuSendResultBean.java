/*
 * Holds a score and a nested Danmu. Danmu repeats the fields of DanmuBean with the same snake_case
 * names and camelCase accessors, but keeps vod_id as a String. Neither class converts or checks
 * its values.
 */
package cn.zentetra.vod.bean;

public class DanmuSendResultBean {
    /**
     * Null until set, in which case toString prints danmu=null.
     */
    private Danmu danmu;
    /**
     * Defaults to 0 when never set.
     */
    private int score;

    public Danmu getDanmu() { return danmu; }

    public int getScore() { return score; }

    public void setDanmu(Danmu danmu) { this.danmu = danmu; }

    public void setScore(int score) { this.score = score; }

    @Override
    public String toString() {
        // Prints score first, then the nested Danmu through its own toString.
        return "DanmuSendResultBean{" +
                "score=" + score +
                ", danmu=" + danmu +
                '}';
    }

    /**
     * A separate class from DanmuBean, so the two are not interchangeable; moving data between
     * them needs a field-by-field copy and a String-to-int conversion for vod_id.
     */
    public static class Danmu {
        private int danmu_id;
        private String content;
        /**
         * A String here, so setVodId and getVodId take and return a String, unlike the int
         * accessors in DanmuBean.
         */
        private String vod_id;
        private int at_time;
        private int user_id;
        /**
         * A long beside the int at_time; this code states no unit for either.
         */
        private long danmu_time;
        private int status;
        private int dianzan_num;
        /**
         * The boolean accessors are isLiked and isMine with setLiked and setMine, matching
         * DanmuBean.
         */
        private boolean is_liked;
        private boolean is_mine;
        private String user_nick_name;
        private String user_portrait_thumb;
        /**
         * Bare int style ids; an unset id reads as 0 and no range is checked.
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

        public void setVodId(String vod_id) {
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

        public String getVodId() { return vod_id; }

        public boolean isLiked() { return is_liked; }

        public boolean isMine() { return is_mine; }

        public void setAtTime(int at_time) { this.at_time = at_time; }

        public void setColorId(int color_id) { this.color_id = color_id; }

        public void setContent(String content) { this.content = content; }

        public void setDanmuId(int danmu_id) { this.danmu_id = danmu_id; }

        public void setDanmuTime(long danmu_time) { this.danmu_time = danmu_time; }

        @Override
        public String toString() {
            // Lists the fields in a different order from DanmuBean.toString and leaves out
            // user_nick_name and user_portrait_thumb, so those two never appear in output from
            // this method.
            return "Danmu{" +
                    "danmu_time=" + danmu_time +
                    ", at_time=" + at_time +
                    ", content='" + content + '\'' +
                    ", vod_id='" + vod_id + '\'' +
                    ", status=" + status +
                    ", color_id=" + color_id +
                    ", font_size_id=" + font_size_id +
                    ", position_id=" + position_id +
                    ", dianzan_num=" + dianzan_num +
                    ", user_id=" + user_id +
                    ", danmu_id=" + danmu_id +
                    ", is_liked=" + is_liked +
                    ", is_mine=" + is_mine +
                    '}';
        }

        public void setDianzanNum(int dianzan_num) { this.dianzan_num = dianzan_num; }

        public void setFontSizeId(int font_size_id) { this.font_size_id = font_size_id; }

        public void setLiked(boolean is_liked) { this.is_liked = is_liked; }

        public void setMine(boolean is_mine) { this.is_mine = is_mine; }

        public void setPositionId(int position_id) { this.position_id = position_id; }

        public void setStatus(int status) { this.status = status; }
    }
}
