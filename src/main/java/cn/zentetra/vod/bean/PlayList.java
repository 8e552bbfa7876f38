/*
 * Wraps a list of play sources; getList returns null until the list is set.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class PlayList {
    List<PlayFromBean> list;

    public List<PlayFromBean> getList() {
        return list;
    }

    public void setList(List<PlayFromBean> list) {
        this.list = list;
    }
}
