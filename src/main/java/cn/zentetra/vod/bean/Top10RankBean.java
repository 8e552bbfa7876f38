/*
 * Describes one ranking section: a title, a type id, a child category id and its list of videos.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class Top10RankBean {
    private String title;
    private int typeId;
    private int childCategoryId;
    private List<VodBean> rankList;

    /**
     * Leaves every field at its default: null title and list, and 0 ids.
     */
    public Top10RankBean() {
    }

    /**
     * Sets childCategoryId to 0 explicitly, so only setChildCategoryId can give a section a
     * nonzero child category.
     */
    public Top10RankBean(String title, int typeId, List<VodBean> rankList) {
        this.title = title;
        this.typeId = typeId;
        this.childCategoryId = 0;
        this.rankList = rankList;
    }

    public int getChildCategoryId() {
        return childCategoryId;
    }

    public List<VodBean> getRankList() {
        return rankList;
    }

    public String getTitle() {
        return title;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setChildCategoryId(int childCategoryId) {
        this.childCategoryId = childCategoryId;
    }

    public void setRankList(List<VodBean> rankList) {
        this.rankList = rankList;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
}
