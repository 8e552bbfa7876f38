/*
 * Models a list of messages as a List of ListBean entries plus a separate total, where each entry
 * can link a sender (FromUserBean), a video summary (VodInfoBean) and extra ids (ExtraDataBean).
 * The nested classes are static, so they can be created on their own without a MessageBean, and
 * MessageDetail reuses the same three nested types. Accessors copy values straight through, except
 * in ListBean, where the id setters and the time setters share fields, so a write through one name
 * shows up through another.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class MessageBean {
    
    /**
     * The list is stored and returned by reference, not copied. It is null until setList is
     * called, so callers must check it before iterating.
     */
    private List<ListBean> list;
    /**
     * total is set on its own and never derived from list.size(), so the two can disagree, for
     * example a list of 10 with a total of 120.
     */
    private int total;
    
    public List<ListBean> getList() {
        return list;
    }
    
    public int getTotal() {
        return total;
    }
    
    public void setList(List<ListBean> list) {
        this.list = list;
    }
    
    public void setTotal(int total) {
        this.total = total;
    }
    
    /**
     * Sender details for a message (numeric id, name, nickname and portrait), each copied in and
     * out unchanged.
     */
    public static class FromUserBean {
        
        private int user_id;
        private String user_name;
        private String user_nick_name;
        private String user_portrait;
        
        public int getUserId() {
            return user_id;
        }
        
        public String getUserName() {
            return user_name;
        }
        
        public String getUserNickName() {
            return user_nick_name;
        }
        
        public String getUserPortrait() {
            return user_portrait;
        }
        
        public void setUserId(int user_id) {
            this.user_id = user_id;
        }
        
        public void setUserName(String user_name) {
            this.user_name = user_name;
        }
        
        public void setUserNickName(String user_nick_name) {
            this.user_nick_name = user_nick_name;
        }
        
        public void setUserPortrait(String user_portrait) {
            this.user_portrait = user_portrait;
        }
    }
    
    /**
     * Short video summary attached to a message. The year is kept as a String, so no numeric
     * parsing or range check happens here.
     */
    public static class VodInfoBean {
        
        private String vod_area;
        private String vod_blurb;
        private int vod_id;
        private String vod_name;
        private String vod_pic;
        private String vod_remarks;
        private String vod_year;
        
        public String getVodArea() {
            return vod_area;
        }
        
        public String getVodBlurb() {
            return vod_blurb;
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
        
        public String getVodRemarks() {
            return vod_remarks;
        }
        
        public String getVodYear() {
            return vod_year;
        }
        
        public void setVodArea(String vod_area) {
            this.vod_area = vod_area;
        }
        
        public void setVodBlurb(String vod_blurb) {
            this.vod_blurb = vod_blurb;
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
        
        public void setVodRemarks(String vod_remarks) {
            this.vod_remarks = vod_remarks;
        }
        
        public void setVodYear(String vod_year) {
            this.vod_year = vod_year;
        }
    }
    
    /**
     * Ids related to a message. All are plain ints that read 0 when unset, so a 0 cannot be told
     * apart from an absent value.
     */
    public static class ExtraDataBean {
        
        private int actorMemberGroupId;
        private int comment_id;
        private int parent_comment_id;
        private int vod_id;
        
        public int getActorMemberGroupId() {
            return actorMemberGroupId;
        }
        
        public int getCommentId() {
            return comment_id;
        }
        
        public int getParentCommentId() {
            return parent_comment_id;
        }
        
        public int getVodId() {
            return vod_id;
        }
        
        public void setActorMemberGroupId(int actorMemberGroupId) {
            this.actorMemberGroupId = actorMemberGroupId;
        }
        
        public void setCommentId(int comment_id) {
            this.comment_id = comment_id;
        }
        
        public void setParentCommentId(int parent_comment_id) {
            this.parent_comment_id = parent_comment_id;
        }
        
        public void setVodId(int vod_id) {
            this.vod_id = vod_id;
        }
    }
    
    /**
     * One message entry whose setters keep id equal to message_id, and whose format_time can be
     * written under two setter names.
     */
    public static class ListBean {
        
        private String bodyHtml;
        private String content;
        private String create_time;
        /**
         * extra_data, from_user and vod_info are nested objects held by reference. Each is null
         * unless set, so callers must null-check them before reading their fields.
         */
        private ExtraDataBean extra_data;
        private String format_time;
        private FromUserBean from_user;
        /**
         * No getter returns id. Its value is visible only through message_id, which the setters
         * keep equal to it.
         */
        private int id;
        private String itemId;
        private int message_id;
        private int message_type;
        private int related_id;
        private int sender_id;
        private String sender_name;
        private String sender_portrait;
        private int status;
        private String subType;
        private String title;
        private String update_time;
        private int user_id;
        private VodInfoBean vod_info;
        
        /**
         * Shares format_time with setCreateDate, and whichever is called last wins:
         * setFormatTime("a") then setCreateDate("b") leaves getFormatTime() returning "b".
         */
        public void setFormatTime(String format_time) {
            this.format_time = format_time;
        }
        
        public void setFromUser(FromUserBean from_user) {
            this.from_user = from_user;
        }
        
        /**
         * Writes both id and message_id, so the two never differ after a call; setId(5) followed
         * by setMessageId(7) leaves both at 7.
         */
        public void setId(int id) {
            this.id = id;
            this.message_id = id;
        }
        
        public void setItemId(String itemId) {
            this.itemId = itemId;
        }
        
        /**
         * Mirror of setId with the same effect, so either name can set the message id.
         */
        public void setMessageId(int message_id) {
            this.message_id = message_id;
            this.id = message_id;
        }
        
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
        
        public void setSubType(String subType) {
            this.subType = subType;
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
        
        public void setVodInfo(VodInfoBean vod_info) {
            this.vod_info = vod_info;
        }
        
        public String getBodyHtml() {
            return bodyHtml;
        }
        
        public String getContent() {
            return content;
        }
        
        /**
         * Reads the same field as getFormatTimeText, so the two always agree.
         */
        public String getFormatTime() {
            return format_time;
        }
        
        /**
         * create_time is a String here, and only setCreateTime writes it; setCreateDate never
         * does.
         */
        public String getCreateTime() {
            return create_time;
        }
        
        public ExtraDataBean getExtraData() {
            return extra_data;
        }
        
        /**
         * Reads format_time, so it reflects whichever of setFormatTime or setCreateDate ran last.
         */
        public String getFormatTimeText() {
            return format_time;
        }
        
        public FromUserBean getFromUser() {
            return from_user;
        }
        
        /**
         * Same value as getMessageIdAlias, since both read message_id.
         */
        public int getMessageId() {
            return message_id;
        }
        
        public String getItemId() {
            return itemId;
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
        
        public String getSubType() {
            return subType;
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
        
        public VodInfoBean getVodInfo() {
            return vod_info;
        }
        
        public void setBodyHtml(String bodyHtml) {
            this.bodyHtml = bodyHtml;
        }
        
        public void setContent(String content) {
            this.content = content;
        }
        
        /**
         * Stores into format_time, not create_time, and replaces any value setFormatTime wrote;
         * this class has no separate create-date field.
         */
        public void setCreateDate(String create_date) {
            this.format_time = create_date;
        }
        
        public void setCreateTime(String create_time) {
            this.create_time = create_time;
        }
        
        public void setExtraData(ExtraDataBean extra_data) {
            this.extra_data = extra_data;
        }
    }
}
