/*
 * Holds one page of DanmuBean entries with start and limit values beside it; the list is null
 * until set.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class DanmuListBean {
    private int limit;
    private List<DanmuBean> list;
    private int start;

    public int getLimit() { return limit; }

    public List<DanmuBean> getList() { return list; }

    public int getStart() { return start; }

    public void setLimit(int limit) { this.limit = limit; }

    public void setList(List<DanmuBean> list) { this.list = list; }

    public void setStart(int start) { this.start = start; }

    @Override
    public String toString() {
        // Prints only the item count, or null when there is no list, so log lines stay short for
        // long pages.
        return "DanmuListBean{" +
                "limit=" + limit +
                ", start=" + start +
                ", list=" + (list != null ? list.size() + " items" : "null") +
                '}';
    }
}
