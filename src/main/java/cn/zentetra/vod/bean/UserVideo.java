/*
 * Wraps one int, user_video, behind a camelCase getter and setter.
 */
package cn.zentetra.vod.bean;

public class UserVideo {
   private int user_video;

    public int getUserVideo() {
        return user_video;
    }

    public void setUserVideo(int user_video) {
        this.user_video = user_video;
    }
}
