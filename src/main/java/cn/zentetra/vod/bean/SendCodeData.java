package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a verification-code request: whether the code went out, and the server's message.
 */
public class SendCodeData {

    @SerializedName("sent")
    private boolean sent;
    @SerializedName("desc")
    private String desc;

    public boolean getSent() {
        return sent;
    }

    /** The message, "" when there is none. */
    public String getDesc() {
        return desc == null ? "" : desc;
    }
}
