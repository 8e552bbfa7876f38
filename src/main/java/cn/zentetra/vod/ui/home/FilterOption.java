/*
 * Holds one filter choice: a display title, the value it stands for, and a selected flag. The
 * fields are public and also exposed through plain getters and setters, with no validation or null
 * handling.
 */
package cn.zentetra.vod.ui.home;

/**
 * 筛选选项实体类
 */
public class FilterOption {

    public String title;  // 筛选条件标题
    public String value;  // 筛选条件值
    public boolean selected;  // 是否选中

    public FilterOption(String title, String value, boolean selected) {
        this.title = title;
        this.value = value;
        this.selected = selected;
    }

    // Getters and Setters
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
