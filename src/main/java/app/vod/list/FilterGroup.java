/*
 * Holds the state of one filter row: a title, its option strings and the selected option. Each
 * setter stores the given reference as it is, and each getter returns it unchanged.
 */
package app.vod.list;

import java.util.List;

public class FilterGroup {
    public List<String> options;
    public String title;
    public String selectedItem;

    public FilterGroup() {
    }

    public String getSelectedItem() {
        return this.selectedItem;
    }

    public List<String> getOptions() {
        return this.options;
    }

    public String getTitle() {
        return this.title;
    }

    public void setSelectedItem(String curItem) {
        this.selectedItem = curItem;
    }

    public void setOptions(List<String> list) {
        this.options = list;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
