// Plain stand-in for the JPush push SDK (cn.jpush.android), not the SDK's code: written from this
// app's calls. Push delivery itself is not rebuilt. The result of an alias/tag operation, handed
// to JPushMessageReceiver's operator-result callbacks; the app only logs it through toString().
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {

    private final int sequence;

    private final String alias;

    private final Set<String> tags;

    private final int errorCode;

    public JPushMessage(int sequence, String alias, Set<String> tags, int errorCode) {
        this.sequence = sequence;
        this.alias = alias;
        this.tags = tags;
        this.errorCode = errorCode;
    }

    public int getSequence() {
        return sequence;
    }

    public String getAlias() {
        return alias;
    }

    public Set<String> getTags() {
        return tags;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + sequence + ", alias='" + alias + "', tags=" + tags
                + ", errorCode=" + errorCode + "}";
    }
}
