/*
 * Holds an image string and a URL string with plain getters and setters; either may be null.
 */
package cn.zentetra.vod.bean;

public class AppConfigBean {
    private String img;

    private String url;

    public String getImg() {
        return img;
    }

    public String getUrl() {
        return url;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
