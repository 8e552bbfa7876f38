/*
 * Models one page of growth-log entries: paging numbers, the entries themselves as nested
 * GrowthLogItem objects, and a String-to-String map kept beside them. Every accessor reads or
 * writes a field directly, with no checks, defaults or copies, so a list or map handed to a setter
 * is the same instance the getter later returns. Fields carry no @SerializedName, so any Gson
 * mapping matches the snake_case field names, not the camelCase accessor names.
 */
package cn.zentetra.vod.bean;

import java.util.List;
import java.util.Map;

public class GrowthLogBean {
    /**
     * limit, page and total are stored as given; nothing here derives a page count or checks that
     * page stays in range.
     */
    private int limit;
    private List<GrowthLogItem> list;
    private int page;
    private int total;
    /**
     * getTypeList and setTypeList expose this under camelCase names; the field stays null until
     * set.
     */
    private Map<String, String> type_list;

    /**
     * One log row. The point fields glog_points, glog_points_display, glog_points_prefix and
     * points_change are separate values, and none is computed from another here.
     */
    public static class GrowthLogItem {
        private int glog_id;
        private int glog_points;
        private int glog_points_display;
        private String glog_points_prefix;
        private String glog_remarks;
        /**
         * Held as a long, unlike the int fields beside it.
         */
        private long glog_time;
        private int glog_type;
        private String glog_type_text;
        private int points_change;
        private int user_id;
        /**
         * Kept apart from user_id, with its own getUserId1 and setUserId1 pair.
         */
        private int user_id_1;

        public int getGlogId() {
            return this.glog_id;
        }

        public int getGlogPoints() {
            return this.glog_points;
        }

        public int getGlogPointsDisplay() {
            return this.glog_points_display;
        }

        public String getGlogPointsPrefix() {
            return this.glog_points_prefix;
        }

        public String getGlogRemarks() {
            return this.glog_remarks;
        }

        public long getGlogTime() {
            return this.glog_time;
        }

        public int getGlogType() {
            return this.glog_type;
        }

        public String getGlogTypeText() {
            return this.glog_type_text;
        }

        public int getPointsChange() {
            return this.points_change;
        }

        public int getUserId() {
            return this.user_id;
        }

        public int getUserId1() {
            return this.user_id_1;
        }

        public void setGlogId(int mGlog_id) {
            this.glog_id = mGlog_id;
        }

        public void setGlogPoints(int mGlog_points) {
            this.glog_points = mGlog_points;
        }

        public void setGlogPointsDisplay(int mGlog_points_display) {
            this.glog_points_display = mGlog_points_display;
        }

        public void setGlogPointsPrefix(String mGlog_points_prefix) {
            this.glog_points_prefix = mGlog_points_prefix;
        }

        public void setGlogRemarks(String mGlog_remarks) {
            this.glog_remarks = mGlog_remarks;
        }

        public void setGlogTime(long mGlog_time) {
            this.glog_time = mGlog_time;
        }

        public void setGlogType(int mGlog_type) {
            this.glog_type = mGlog_type;
        }

        public void setGlogTypeText(String mGlog_type_text) {
            this.glog_type_text = mGlog_type_text;
        }

        public void setPointsChange(int mPoints_change) {
            this.points_change = mPoints_change;
        }

        public void setUserId(int mUser_id) {
            this.user_id = mUser_id;
        }

        public void setUserId1(int mUser_id1) {
            this.user_id_1 = mUser_id1;
        }
    }

    public int getLimit() {
        return this.limit;
    }

    public List<GrowthLogItem> getList() {
        return this.list;
    }

    public int getPage() {
        return this.page;
    }

    public int getTotal() {
        return this.total;
    }

    public Map<String, String> getTypeList() {
        return this.type_list;
    }

    public void setLimit(int mLimit) {
        this.limit = mLimit;
    }

    public void setList(List<GrowthLogItem> mList) {
        this.list = mList;
    }

    public void setPage(int mPage) {
        this.page = mPage;
    }

    public void setTotal(int mTotal) {
        this.total = mTotal;
    }

    public void setTypeList(Map<String, String> mType_list) {
        this.type_list = mType_list;
    }
}
