/*
 * Wraps a ranked list of videos; getList returns null until a list is set.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class RankBean {
    private List<VodBean> list;


    public List<VodBean> getList() {
        return list;
    }

    public void setList(List<VodBean> list) {
        this.list = list;
    }
}
