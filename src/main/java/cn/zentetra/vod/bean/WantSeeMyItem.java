/*
 * Holds one resource request made by a user and converts it for display through toGuestbookBean,
 * which copies the fields into a GuestbookBean, replaces null text with empty strings, derives the
 * status label and reply time, and narrows the film ID to int. getStatusText maps the numeric
 * status to its label and is reused by the conversion.
 */
package cn.zentetra.vod.bean;

/**
 * @desc 求资源接口返回实体
 */
public class WantSeeMyItem {
    private int id;
    private long uid;
    private String uname;
    private String title;
    private String content;       // 求片内容
    private int status;           // 1上架中 2已上架 3已拒绝，其余待处理
    private int goldPaid;         // 支付金币数量
    private long filmId;          // 上架影片ID
    private String filmCover;     // 上架影片封面图地址
    private int expectDays;       // 预计天数
    private String processNote;   // 工单处理备注
    private boolean notifyOnline; // 是否订阅通知
    private boolean isProcessed;
    private String filmType;
    private String createdAt;     // 提交时间
    private String sourceChannel; // 来源渠道
    private String updatedAt;

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getExpectDays() {
        return expectDays;
    }

    public String getFilmCover() {
        return filmCover;
    }

    public long getFilmId() {
        return filmId;
    }

    public String getFilmType() {
        return filmType;
    }

    public int getGoldPaid() {
        return goldPaid;
    }

    public int getId() {
        return id;
    }

    public String getProcessNote() {
        return processNote;
    }

    public String getSourceChannel() {
        return sourceChannel;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any code other than 1, 2 or 3 falls to the default, so 0 and 4 both read as 待处理.
     */
    public String getStatusText() {
        switch (status) {
            case 1: return "上架中";
            case 2: return "已上架";
            case 3: return "已拒绝";
            default: return "待处理";
        }
    }

    public String getTitle() {
        return title;
    }

    public long getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public boolean getNotifyOnline() {
        return notifyOnline;
    }
    public boolean getIsProcessed() {
        return isProcessed;
    }

    public void setFilmCover(String filmCover) {
        this.filmCover = filmCover;
    }

    public void setFilmId(long filmId) {
        this.filmId = filmId;
    }

    /**
     * 转换为 GuestbookBean
     */
    public GuestbookBean toGuestbookBean() {
        GuestbookBean bean = new GuestbookBean();
        bean.setId(id);
        bean.setUserId((int) uid);
        bean.setVodName(title != null ? title : "");
        bean.setContent(content != null ? content : "");
        bean.setStatus(status);
        bean.setStatusText(getStatusText());
        bean.setPaidPoints(goldPaid);
        bean.setExpectDays(expectDays);
        bean.setAdminReply(processNote);
        bean.setCreateTimeFormat(createdAt != null ? createdAt : "");
        // 有处理备注时才填写回复时间
        boolean hasReply = processNote != null && !processNote.trim().isEmpty();
        // A note of only spaces counts as no reply: "  " trims to empty, so the reply time is set
        // to "".
        if (hasReply) {
            // With a note present, updatedAt supplies the reply time; if it is null or empty the
            // fixed text 已回复 is used instead.
            bean.setReplyTimeFormat(updatedAt != null && !updatedAt.isEmpty() ? updatedAt : "已回复");
        } else {
            bean.setReplyTimeFormat("");
        }
        // filmId(long) -> vodId(int)，超出 int 范围时为 0
        if (filmId > 0 && filmId <= Integer.MAX_VALUE) {
            bean.setVodId((int) filmId);
        } else {
            // Reached for 0 and negative IDs as well as large ones: 3000000000 and -5 both give 0,
            // while 42 stays 42.
            bean.setVodId(0);
        }
        // Unlike the text fields above, a blank cover becomes null rather than "", and a present
        // one is trimmed first.
        bean.setVodPic(filmCover != null && !filmCover.trim().isEmpty() ? filmCover.trim() : null);
        return bean;
    }
}
