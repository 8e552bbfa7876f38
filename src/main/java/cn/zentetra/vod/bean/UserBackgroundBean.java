/*
 * Holds a user's background choices: the background currently applied and the list of available
 * backgrounds. Both nested types are plain holders with getters and setters and no logic.
 * CurrentBackground repeats only the id, name, thumbnail and image fields of BackgroundItem. The
 * fields are snake_case while the accessors are camelCase, so anything that fills them by
 * reflection goes by the field names.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class UserBackgroundBean {
    /**
     * Null until set or filled; nothing here checks that it matches an entry in list.
     */
    private CurrentBackground current;
    private List<BackgroundItem> list;

    public CurrentBackground getCurrent() {
        return current;
    }

    public List<BackgroundItem> getList() {
        return list;
    }

    public void setCurrent(CurrentBackground current) {
        this.current = current;
    }

    public void setList(List<BackgroundItem> list) {
        this.list = list;
    }

    /**
     * A reduced copy of a background's identity and images; it carries no price, status or
     * ownership flags.
     */
    public static class CurrentBackground {
        private int bg_id;
        private String bg_name;
        private String bg_thumb;
        private String bg_img;

        public int getBgId() {
            return bg_id;
        }

        public String getBgImg() {
            return bg_img;
        }

        public String getBgName() {
            return bg_name;
        }

        public String getBgThumb() {
            return bg_thumb;
        }

        public void setBgId(int bg_id) {
            this.bg_id = bg_id;
        }

        public void setBgImg(String bg_img) {
            this.bg_img = bg_img;
        }

        public void setBgName(String bg_name) {
            this.bg_name = bg_name;
        }

        public void setBgThumb(String bg_thumb) {
            this.bg_thumb = bg_thumb;
        }
    }

    /**
     * One selectable background with its price, flags and sort order; every field is a plain value
     * with no derived logic.
     */
    public static class BackgroundItem {
        private int bg_id;
        private String bg_name;
        private String bg_thumb;
        private String bg_img;
        private String bg_group;
        /**
         * Points price as an int; nothing ties it to bg_is_free.
         */
        private int bg_points;
        /**
         * These three are ints rather than booleans, so callers compare them to numbers; no
         * accessor converts them.
         */
        private int bg_is_free;
        private int bg_is_default;
        private int bg_status;
        private int bg_sort;
        /**
         * Two real booleans whose setters drop the is_ prefix, as setPurchased and setUsing.
         */
        private boolean is_purchased;
        private boolean is_using;
        /**
         * Separate from bg_status; the two are stored and returned independently.
         */
        private int status;

        public String getBgGroup() {
            return bg_group;
        }

        public int getBgId() {
            return bg_id;
        }

        public String getBgImg() {
            return bg_img;
        }

        public int getBgIsDefault() {
            return bg_is_default;
        }

        public int getBgIsFree() {
            return bg_is_free;
        }

        public String getBgName() {
            return bg_name;
        }

        public int getBgPoints() {
            return bg_points;
        }

        public int getBgSort() {
            return bg_sort;
        }

        public int getBgStatus() {
            return bg_status;
        }

        public String getBgThumb() {
            return bg_thumb;
        }

        public int getStatus() {
            return status;
        }

        public boolean isPurchased() {
            return is_purchased;
        }

        public boolean isUsing() {
            return is_using;
        }

        public void setBgGroup(String bg_group) {
            this.bg_group = bg_group;
        }

        public void setBgId(int bg_id) {
            this.bg_id = bg_id;
        }

        public void setBgImg(String bg_img) {
            this.bg_img = bg_img;
        }

        public void setBgIsDefault(int bg_is_default) {
            this.bg_is_default = bg_is_default;
        }

        public void setBgIsFree(int bg_is_free) {
            this.bg_is_free = bg_is_free;
        }

        public void setBgName(String bg_name) {
            this.bg_name = bg_name;
        }

        public void setBgPoints(int bg_points) {
            this.bg_points = bg_points;
        }

        public void setBgSort(int bg_sort) {
            this.bg_sort = bg_sort;
        }

        public void setBgStatus(int bg_status) {
            this.bg_status = bg_status;
        }

        public void setBgThumb(String bg_thumb) {
            this.bg_thumb = bg_thumb;
        }

        public void setPurchased(boolean is_purchased) {
            this.is_purchased = is_purchased;
        }

        public void setUsing(boolean is_using) {
            this.is_using = is_using;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
