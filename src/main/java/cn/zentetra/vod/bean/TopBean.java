package cn.zentetra.vod.bean;

import java.util.List;

/**
 * The top-ranking card of the home page: a title and its movies. The list is replaced when new
 * data arrives.
 */
public class TopBean {

    private final String title;
    private List<VodBean> vodList;

    public TopBean(String title, List<VodBean> vodList) {
        this.title = title;
        this.vodList = vodList;
    }

    public String getTitle() {
        return title;
    }

    public List<VodBean> getVodList() {
        return vodList;
    }

    public void setVodList(List<VodBean> vodList) {
        this.vodList = vodList;
    }
}
