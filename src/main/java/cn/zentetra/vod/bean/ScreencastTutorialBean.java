/*
 * Models the screencast tutorial response: a wrapper holding a list of tutorial entries, each with
 * its name, type, URL or content, sort order, status and two timestamps. The classes only hold
 * data; nothing here sorts or filters by status, so callers have to do that.
 */
package cn.zentetra.vod.bean;

import java.util.List;

/**
 * 投屏教程响应
 */
public class ScreencastTutorialBean {

    /**
     * One tutorial entry; the snake_case field names match the response keys directly.
     */
    public static class TutorialItem {
        private int tutorial_id;
        private String tutorial_name;
        private int tutorial_type;
        private String tutorial_url;
        private String tutorial_content;
        private int tutorial_sort;
        private int tutorial_status;
        /**
         * Stored as long so large timestamp values do not overflow an int.
         */
        private long create_time;
        private long update_time;

        public int getTutorialId() { return tutorial_id; }
        public String getTutorialName() { return tutorial_name; }
        public int getTutorialType() { return tutorial_type; }
        public String getTutorialUrl() { return tutorial_url; }
        public String getTutorialContent() { return tutorial_content; }
        public int getTutorialSort() { return tutorial_sort; }
        public int getTutorialStatus() { return tutorial_status; }
        public long getCreateTime() { return create_time; }
        public long getUpdateTime() { return update_time; }

        public void setTutorialId(int tutorial_id) { this.tutorial_id = tutorial_id; }
        public void setTutorialName(String tutorial_name) { this.tutorial_name = tutorial_name; }
        public void setTutorialType(int tutorial_type) { this.tutorial_type = tutorial_type; }
        public void setTutorialUrl(String tutorial_url) { this.tutorial_url = tutorial_url; }
        public void setTutorialContent(String content) { this.tutorial_content = content; }
        public void setTutorialSort(int tutorial_sort) { this.tutorial_sort = tutorial_sort; }
        public void setTutorialStatus(int tutorial_status) { this.tutorial_status = tutorial_status; }
        public void setCreateTime(long create_time) { this.create_time = create_time; }
        public void setUpdateTime(long update_time) { this.update_time = update_time; }
    }

    /**
     * Top-level shape whose single field is the entry list.
     */
    public static class TutorialListResponse {
        private List<TutorialItem> list;

        /**
         * Returns null when the response had no list, so callers must check before looping.
         */
        public List<TutorialItem> getList() { return list; }
        public void setList(List<TutorialItem> list) { this.list = list; }
    }
}
