/*
 * Carries the VodBean list for one grid row, which FilterGroupBinder reads through getVods on each
 * bind.
 */
package app.vod.list;

import cn.zentetra.vod.bean.VodBean;

import java.util.List;

public class VodGroup {
    public List<VodBean> vods;

    public VodGroup() {
    }

    public List<VodBean> getVods() {
        return this.vods;
    }

    public void setVods(List<VodBean> list) {
        this.vods = list;
    }
}
