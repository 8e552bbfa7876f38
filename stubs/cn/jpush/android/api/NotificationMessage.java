// Plain stand-in for the JPush push SDK (cn.jpush.android), not the SDK's code: written from this
// app's calls. Push delivery itself is not rebuilt. A notification as the app's receiver reads it:
// public fields notificationTitle, notificationContent, notificationExtras.
package cn.jpush.android.api;

public class NotificationMessage {

    public String notificationTitle;

    public String notificationContent;

    /** Extras as a JSON string, as the SDK delivers them. */
    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{notificationTitle='" + notificationTitle
                + "', notificationContent='" + notificationContent
                + "', notificationExtras='" + notificationExtras + "'}";
    }
}
