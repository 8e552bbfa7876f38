// Plain stand-in for the JPush push SDK (cn.jpush.android), not the SDK's code: written from this
// app's calls. Push delivery itself is not rebuilt. A custom (pass-through) message as the app's
// receiver reads it: public fields messageId, title, message, extra.
package cn.jpush.android.api;

public class CustomMessage {

    public String messageId;

    public String title;

    public String message;

    /** Extras as a JSON string, as the SDK delivers them. */
    public String extra;

    @Override
    public String toString() {
        return "CustomMessage{messageId='" + messageId + "', title='" + title
                + "', message='" + message + "', extra='" + extra + "'}";
    }
}
