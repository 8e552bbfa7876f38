/*
 * Holds one selectable title entry: a display title, a value string and a selected flag that
 * TitleSelector sets and TitleViewBinder reads to pick the highlighted style.
 */
package cn.zentetra.vod.ui.screen;

public class TitleItem {
    public String title;
    public String value;
    /**
     * Defaults to false until setSelected is called.
     */
    public boolean selected;

    public TitleItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
