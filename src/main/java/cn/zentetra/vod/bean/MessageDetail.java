/*
 * Holds one message in detail, using the same nested sender, video and extra-id types as
 * MessageBean. Two pairs of fields are kept in step by their setters: id with message_id, and
 * format_time with create_date, so a value set through either name reads back through both.
 * getFormatTimeOrCreateDate falls back from format_time to create_date when the first is null.
 */
package cn.zentetra.vod.bean;

public class MessageDetail {
    
    private String content;
    /**
     * create_date has no plain getter and is read only by getFormatTimeOrCreateDate.
     */
    private String create_date;
    /**
     * create_time is separate from create_date, and only setCreateTime changes it.
     */
    private String create_time;
    private MessageBean.ExtraDataBean extra_data;
    private String format_time;
    private MessageBean.FromUserBean from_user;
    /**
     * id has no getter; getMessageId and getMessageIdAlias both read message_id instead.
     */
    private int id;
    private int message_id;
    private int message_type;
    private int related_id;
    private int sender_id;
    private String sender_name;
    private String sender_portrait;
    private int status;
    private String title;
    private String update_time;
    private int user_id;
    private MessageBean.VodInfoBean vod_info;
    
    public void setMessageType(int message_type) {
        this.message_type = message_type;
    }
    
    public void setRelatedId(int related_id) {
        this.related_id = related_id;
    }
    
    public void setSenderId(int sender_id) {
        this.sender_id = sender_id;
    }
    
    public void setSenderName(String sender_name) {
        this.sender_name = sender_name;
    }
    
    public void setSenderPortrait(String sender_portrait) {
        this.sender_portrait = sender_portrait;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setUpdateTime(String update_time) {
        this.update_time = update_time;
    }
    
    public void setUserId(int user_id) {
        this.user_id = user_id;
    }
    
    public void setVodInfo(MessageBean.VodInfoBean vod_info) {
        this.vod_info = vod_info;
    }
    
    public String getContent() {
        return content;
    }
    
    /**
     * Returns format_time unless it is null, and otherwise create_date. Because setCreateDate and
     * setFormatTime write both fields, the fallback only changes the result when the fields were
     * filled without those setters. After setCreateDate(null) both fields are null, and this
     * returns null.
     */
    public String getFormatTimeOrCreateDate() {
        return format_time == null ? create_date : format_time;
    }
    
    public String getCreateTime() {
        return create_time;
    }
    
    public MessageBean.ExtraDataBean getExtraData() {
        return extra_data;
    }
    
    public String getFormatTime() {
        return format_time;
    }
    
    public MessageBean.FromUserBean getFromUser() {
        return from_user;
    }
    
    public int getMessageId() {
        return message_id;
    }
    
    public int getMessageIdAlias() {
        return message_id;
    }
    
    public int getMessageType() {
        return message_type;
    }
    
    public int getRelatedId() {
        return related_id;
    }
    
    public int getSenderId() {
        return sender_id;
    }
    
    public String getSenderName() {
        return sender_name;
    }
    
    public String getSenderPortrait() {
        return sender_portrait;
    }
    
    public int getStatus() {
        return status;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getUpdateTime() {
        return update_time;
    }
    
    public int getUserId() {
        return user_id;
    }
    
    public MessageBean.VodInfoBean getVodInfo() {
        return vod_info;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    /**
     * Writes both fields, so a later setFormatTime("x") replaces this value in both places; the
     * last call of the two wins.
     */
    public void setCreateDate(String create_date) {
        this.format_time = create_date;
        this.create_date = create_date;
    }
    
    public void setCreateTime(String create_time) {
        this.create_time = create_time;
    }
    
    public void setExtraData(MessageBean.ExtraDataBean extra_data) {
        this.extra_data = extra_data;
    }
    
    public void setFormatTime(String format_time) {
        this.format_time = format_time;
        this.create_date = format_time;
    }
    
    public void setFromUser(MessageBean.FromUserBean from_user) {
        this.from_user = from_user;
    }
    
    /**
     * Keeps message_id equal to id, and setMessageId does the same in reverse, so setId(3) then
     * setMessageId(9) leaves both at 9.
     */
    public void setId(int id) {
        this.id = id;
        this.message_id = id;
    }
    
    public void setMessageId(int message_id) {
        this.message_id = message_id;
        this.id = message_id;
    }
}
