package cn.zentetra.av;

import com.google.gson.annotations.SerializedName;

/**
 * Whether and how a movie may be watched (content/movie/check-try-see), also built locally from
 * the movie's rights. status 0 plays in full, 1 is a members-only title (with trysee minutes of
 * preview when trysee is above 0), 2 is pay per view. user_video is 1 when the user bought it.
 */
public class CheckVodTrySeeBean {

    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String msg;
    @SerializedName("status")
    private int status;
    @SerializedName("trysee")
    private int trysee;
    @SerializedName("user_video")
    private int user_video;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTrysee() {
        return trysee;
    }

    public void setTrysee(int trysee) {
        this.trysee = trysee;
    }

    public int getUser_video() {
        return user_video;
    }

    public void setUser_video(int user_video) {
        this.user_video = user_video;
    }
}
