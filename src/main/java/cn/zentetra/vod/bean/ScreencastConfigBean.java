/*
 * Holds the screencast switch as an int, plus two URL strings for the tutorial and the TV
 * download.
 */
package cn.zentetra.vod.bean;

/**
 * 投屏配置响应
 */
public class ScreencastConfigBean {

    private int enable_screencast;
    private String tutorial_url;
    private String tv_download_url;

    public int getEnableScreencast() { return enable_screencast; }
    public String getTutorialUrl() { return tutorial_url; }
    public String getTvDownloadUrl() { return tv_download_url; }

    public void setEnableScreencast(int enable_screencast) { this.enable_screencast = enable_screencast; }
    public void setTutorialUrl(String tutorial_url) { this.tutorial_url = tutorial_url; }
    public void setTvDownloadUrl(String tv_download_url) { this.tv_download_url = tv_download_url; }

    /**
     * Only 1 turns screencasting on; a missing field stays 0 and reads as off.
     */
    public boolean isEnableScreencast() { return enable_screencast == 1; }
}
