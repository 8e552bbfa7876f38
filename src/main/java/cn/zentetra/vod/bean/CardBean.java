/*
 * Serializable card holding a page number, a title and a film list; Gson reads the title from
 * either "name" or "cat_name".
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CardBean implements Serializable {
    /**
     * Explicit id, so changing it stops earlier serialized instances from being read back.
     */
    private static final long serialVersionUID = -2762598421940579987L;
    private int page;
    @SerializedName(value = "name", alternate = {"cat_name"})
    private String title;
    private List<VodBean> vods;

    /**
     * Both constructors start page at 1, not 0.
     */
    public CardBean() {
        this.page = 1;
    }

    public CardBean(String title, List<VodBean> vodBeanList) {
        this.page = 1;
        this.title = title;
        this.vods = vodBeanList;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<VodBean> getVods() {
        return this.vods;
    }

    public void setVods(List<VodBean> vodBeanList) {
        this.vods = vodBeanList;
    }
}
