/*
 * Pairs a title with a list of PlayScoreBean entries; the empty constructor leaves both null.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class ContinueWatchingBean {
    private String title;
    private List<PlayScoreBean> watchHistoryList;

    public ContinueWatchingBean(){}

    public ContinueWatchingBean(String title, List<PlayScoreBean> watchHistoryList){
        this.title = title;
        this.watchHistoryList = watchHistoryList;
    }

    public String getTitle() {
        return title;
    }

    public List<PlayScoreBean> getWatchHistoryList() {
        return watchHistoryList;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the list reference as given, so later changes to that list show through
     * getWatchHistoryList.
     */
    public void setWatchHistoryList(List<PlayScoreBean> watchHistoryList) {
        this.watchHistoryList = watchHistoryList;
    }
}
