/*
 * Tag filter settings: an enabled flag, an optional display name and a list of items. Each item
 * has a key, title, sort value, tag id list and its own enabled flag. The label helpers derive UI
 * text from the display name and fall back to a fixed default.
 */
package cn.zentetra.vod.bean;

import android.text.TextUtils;

import java.util.List;

public class AppTagFilterConfigBean {
    private boolean enabled;
    private String displayName;
    private List<Item> items;

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * A null, empty or whitespace-only name falls back to the default label; otherwise the trimmed
     * name is returned, e.g. "  Genre " gives "Genre".
     */
    public String getTagLabel() {
        if (TextUtils.isEmpty(displayName)) {
            return "标签";
        }
        String trimmed = displayName.trim();
        return !TextUtils.isEmpty(trimmed) ? trimmed : "标签";
    }

    /**
     * Builds on getTagLabel, so it also uses the fallback when the name is blank.
     */
    public String getAllLabel() {
        return "全部" + getTagLabel();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * The sort and enabled values are only stored; nothing here sorts or filters the items list.
     */
    public static class Item {
        private String key;
        private String title;
        private int sort;
        private List<Integer> tagIds;
        private boolean enabled;

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }

        public int getSort() {
            return sort;
        }

        public List<Integer> getTagIds() {
            return tagIds;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public void setTagIds(List<Integer> tagIds) {
            this.tagIds = tagIds;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
