/*
 * Wraps a list of ranking sections and lets it be null, with add, get and size each handling the
 * null case.
 */
package cn.zentetra.vod.bean;

import java.util.ArrayList;
import java.util.List;

public class Top10RankList {
    private List<Top10RankBean> rankList;

    public Top10RankList() {
        this.rankList = new ArrayList<>();
    }

    /**
     * Keeps the given list as is, even null, which the other methods accept.
     */
    public Top10RankList(List<Top10RankBean> rankList) {
        this.rankList = rankList;
    }

    /**
     * Creates the list on first add if it is missing, so adding works after construction with
     * null.
     */
    public void add(Top10RankBean rankBean) {
        if (rankList==null){
            rankList=new ArrayList<>();
        }
        rankList.add(rankBean);
    }

    /**
     * Returns null only when there is no list; an out-of-range index on an existing list still
     * throws IndexOutOfBoundsException.
     */
    public Top10RankBean get(int index) {
        if (rankList == null) {
            return null;
        }
        return rankList.get(index);
    }

    public List<Top10RankBean> getRankList() {
        return rankList;
    }

    public void setRankList(List<Top10RankBean> rankList) {
        this.rankList = rankList;
    }

    public int size() {
        return rankList == null ? 0 : rankList.size();
    }
}
