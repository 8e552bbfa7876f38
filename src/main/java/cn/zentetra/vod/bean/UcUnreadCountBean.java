package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Unread message counts (user-center/user/messages/unread-count). total is null when the server
 * sends only the per-category counts.
 */
public class UcUnreadCountBean {

    @SerializedName("total")
    private Long total;
    @SerializedName("notificationUnread")
    private long notificationUnread;
    @SerializedName("announcementUnread")
    private long announcementUnread;

    public Long getTotalValue() {
        return total;
    }

    public long getNotificationUnreadValue() {
        return notificationUnread;
    }

    public long getAnnouncementUnreadValue() {
        return announcementUnread;
    }
}
