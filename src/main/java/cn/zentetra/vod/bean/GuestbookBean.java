/*
 * Holds one guestbook entry as a plain mutable record: the posted content, an admin reply, a
 * status, the posting user, a linked video id, name and picture, and points and day counts. Each
 * field has one getter and one setter that copy the value in or out with no checks or conversions.
 * Values stay exactly as last set, and a bean that was never filled reads null for text and zero
 * for numbers.
 */
package cn.zentetra.vod.bean;

public class GuestbookBean {
    
    private String content;
    private String admin_reply;
    /**
     * Each time below comes as a pair: a raw long and a separate String form. Neither setter
     * touches the other half of its pair, so setCreateTime(0) leaves create_time_format unchanged,
     * and whoever fills the bean must keep both halves in step.
     */
    private long create_time;
    private String create_time_format;
    private long reply_time;
    private String reply_time_format;
    private int id;
    /**
     * status and status_text are also independent: setStatus does not refresh status_text, which
     * stays null until setStatusText is called.
     */
    private int status;
    private String status_text;
    private int user_id;
    private int expect_days;
    private long update_time;
    private String update_time_format;
    /**
     * paid_points and expect_days are plain ints with no range check, so a zero or negative value
     * is stored as given.
     */
    private int paid_points;
    private int vod_id;
    private String vod_name;
    private String vod_pic;
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public void setStatusText(String status_text) {
        this.status_text = status_text;
    }
    
    public void setUpdateTime(long update_time) {
        this.update_time = update_time;
    }
    
    public void setUpdateTimeFormat(String update_time_format) {
        this.update_time_format = update_time_format;
    }
    
    public void setUserId(int user_id) {
        this.user_id = user_id;
    }
    
    public void setVodId(int vod_id) {
        this.vod_id = vod_id;
    }
    
    public void setVodName(String vod_name) {
        this.vod_name = vod_name;
    }
    
    public void setVodPic(String vod_pic) {
        this.vod_pic = vod_pic;
    }
    
    public String getAdminReply() {
        return admin_reply;
    }
    
    public String getContent() {
        return content;
    }
    
    public long getCreateTime() {
        return create_time;
    }
    
    public String getCreateTimeFormat() {
        return create_time_format;
    }
    
    public int getExpectDays() {
        return expect_days;
    }
    
    public int getId() {
        return id;
    }
    
    public int getPaidPoints() {
        return paid_points;
    }
    
    public long getReplyTime() {
        return reply_time;
    }
    
    public String getReplyTimeFormat() {
        return reply_time_format;
    }
    
    public int getStatus() {
        return status;
    }
    
    public String getStatusText() {
        return status_text;
    }
    
    public long getUpdateTime() {
        return update_time;
    }
    
    public String getUpdateTimeFormat() {
        return update_time_format;
    }
    
    public int getUserId() {
        return user_id;
    }
    
    public int getVodId() {
        return vod_id;
    }
    
    public String getVodName() {
        return vod_name;
    }
    
    public String getVodPic() {
        return vod_pic;
    }
    
    public void setAdminReply(String admin_reply) {
        this.admin_reply = admin_reply;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public void setCreateTime(long create_time) {
        this.create_time = create_time;
    }
    
    public void setCreateTimeFormat(String create_time_format) {
        this.create_time_format = create_time_format;
    }
    
    public void setExpectDays(int expect_days) {
        this.expect_days = expect_days;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setPaidPoints(int paid_points) {
        this.paid_points = paid_points;
    }
    
    public void setReplyTime(long reply_time) {
        this.reply_time = reply_time;
    }
    
    public void setReplyTimeFormat(String reply_time_format) {
        this.reply_time_format = reply_time_format;
    }
}
