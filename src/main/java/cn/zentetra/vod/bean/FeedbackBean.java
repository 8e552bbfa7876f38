package cn.zentetra.vod.bean;

/**
 * A feedback entry as the feedback list shows it, built from NewFeedback.Item.
 */
public class FeedbackBean {

    /** The feedback text. */
    private String value;
    /** The movie the feedback is about. */
    private String posterTitle;
    /** The reply; "" when there is none. */
    private String reply;
    /** Epoch seconds. */
    private long time;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPosterTitle() {
        return posterTitle;
    }

    public void setPosterTitle(String posterTitle) {
        this.posterTitle = posterTitle;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
