/*
 * Pairs a list of videos with an int type and an optional single video, so one list row can hold
 * either a group or a featured item.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class RecommendBean {
    private List<VodBean> vodBeanList;
    private int type;
    private VodBean vodInfo;

    /**
     * Leaves vodInfo null; callers reading getVodInfo must handle that.
     */
    public RecommendBean(List<VodBean> vodBeanList, int type) {
        this.vodBeanList = vodBeanList;
        this.type = type;
    }

    public RecommendBean(List<VodBean> vodBeanList, int type, VodBean vodInfo) {
        this.vodBeanList = vodBeanList;
        this.type = type;
        this.vodInfo = vodInfo;
    }

    public int getType() {
        return type;
    }

    public List<VodBean> getVodBeanList() {
        return vodBeanList;
    }

    public VodBean getVodInfo() {
        return vodInfo;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVodBeanList(List<VodBean> vodBeanList) {
        this.vodBeanList = vodBeanList;
    }

    public void setVodInfo(VodBean vodInfo) {
        this.vodInfo = vodInfo;
    }
}
