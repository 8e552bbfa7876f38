/*
 * Models one page of a user's points log: paging counters, the entries on the page, and a map from
 * type keys to display text. PointsLogItem holds a single entry, and each entry carries its own
 * type code and text alongside the page-wide type_list. Both classes only store and return values,
 * with no validation or computed fields.
 */
package cn.zentetra.vod.bean;

import java.util.List;
import java.util.Map;

/**
 * 功能描述: 用户积分日志主体
 */
public class PointsLogBean {
    /**
     * limit and page describe the requested page, while total counts all records. For example, a
     * total of 45 with a limit of 20 means three pages, with the last one holding 5 entries.
     */
    private int limit;
    private List<PointsLogItem> list;
    private int page;
    /**
     * A long, unlike the int limit and page, so very large record counts still fit.
     */
    private long total;
    /**
     * Maps type keys, as strings, to labels; getTypeList returns the map itself, so changes made
     * through it are visible here.
     */
    private Map<String, String> type_list;

    public int getLimit() {
        return limit;
    }

    /**
     * May be null when the payload has no list; check before iterating.
     */
    public List<PointsLogItem> getList() {
        return list;
    }

    public int getPage() {
        return page;
    }

    public long getTotal() {
        return total;
    }

    public Map<String, String> getTypeList() {
        return type_list;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setList(List<PointsLogItem> list) {
        this.list = list;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setTypeList(Map<String, String> type_list) {
        this.type_list = type_list;
    }

    /**
     * Static nested class, so entries can be created and deserialized without an enclosing
     * PointsLogBean.
     */
    public static class PointsLogItem {
        private int plog_id;
        /**
         * plog_points and points_change are separate stored values, and neither is derived from
         * the other here.
         */
        private int plog_points;
        private String plog_remarks;
        /**
         * A long, so large epoch values fit; the unit is not converted in this class.
         */
        private long plog_time;
        /**
         * A numeric code; plog_type_text is a separate stored string and is not looked up from
         * type_list.
         */
        private int plog_type;
        private String plog_type_text;
        private int points_change;
        private int user_id;

        public int getPlogId() {
            return plog_id;
        }

        public void setPlogId(int plog_id) {
            this.plog_id = plog_id;
        }

        public int getPlogPoints() {
            return plog_points;
        }

        public void setPlogPoints(int plog_points) {
            this.plog_points = plog_points;
        }

        public String getPlogRemarks() {
            return plog_remarks;
        }

        public void setPlogRemarks(String plog_remarks) {
            this.plog_remarks = plog_remarks;
        }

        public long getPlogTime() {
            return plog_time;
        }

        public void setPlogTime(long plog_time) {
            this.plog_time = plog_time;
        }

        public int getPlogType() {
            return plog_type;
        }

        public void setPlogType(int plog_type) {
            this.plog_type = plog_type;
        }

        public String getPlogTypeText() {
            return plog_type_text;
        }

        public void setPlogTypeText(String plog_type_text) {
            this.plog_type_text = plog_type_text;
        }

        public int getPointsChange() {
            return points_change;
        }

        public void setPointsChange(int points_change) {
            this.points_change = points_change;
        }

        public int getUserId() {
            return user_id;
        }

        public void setUserId(int user_id) {
            this.user_id = user_id;
        }
    }
}
