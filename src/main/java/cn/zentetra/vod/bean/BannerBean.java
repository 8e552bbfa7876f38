package cn.zentetra.vod.bean;

import java.util.List;

/**
 * The banner row of a home page: the movies it slides through. The three getters return the same
 * list.
 */
public class BannerBean {

    private final List<VodBean> bannerList;

    public BannerBean(List<VodBean> bannerList) {
        this.bannerList = bannerList;
    }

    public List<VodBean> getBannerList() {
        return bannerList;
    }

    public List<VodBean> getBanners() {
        return bannerList;
    }

    public List<VodBean> getVodList() {
        return bannerList;
    }
}
