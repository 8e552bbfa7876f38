/*
 * Holds the logo and the URL used when sharing.
 */
package cn.zentetra.vod.bean;

public class ShareInfoBean {
    private String share_logo;
    private String share_url;

    public String getShareLogo() {
        return share_logo;
    }

    public String getShareUrl() {
        return share_url;
    }

    public void setShareLogo(String share_logo) {
        this.share_logo = share_logo;
    }

    public void setShareUrl(String share_url) {
        this.share_url = share_url;
    }
}
