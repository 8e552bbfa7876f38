/*
 * Holds a match mode limited to "strict" or "fuzzy" and six flags that show or hide filters. Every
 * flag defaults to true and the mode defaults to fuzzy.
 */
package cn.zentetra.vod.bean;

/**
 * 搜索页筛选配置。
 */
public class AppSearchPageConfigBean {
    /**
     * Any value other than exactly "strict" is stored and read as fuzzy.
     */
    private String searchMatchMode = "fuzzy";
    private boolean showTypeFilter = true;
    private boolean showRegionFilter = true;
    private boolean showYearFilter = true;
    private boolean showSortFilter = true;
    private boolean showTagFilter = true;
    private boolean showCategoryFilter = true;

    public boolean isShowTypeFilter() {
        return showTypeFilter;
    }

    public String getSearchMatchMode() {
        // Normalizes again on read, so a field filled without the setter, e.g. "STRICT" or null,
        // still returns fuzzy.
        return "strict".equals(searchMatchMode) ? "strict" : "fuzzy";
    }

    public boolean isShowCategoryFilter() {
        return showCategoryFilter;
    }

    public boolean isShowRegionFilter() {
        return showRegionFilter;
    }

    public boolean isShowSortFilter() {
        return showSortFilter;
    }

    public boolean isShowTagFilter() {
        return showTagFilter;
    }

    public boolean isShowYearFilter() {
        return showYearFilter;
    }

    public void setSearchMatchMode(String searchMatchMode) {
        // The check is case-sensitive: "Strict" or null becomes fuzzy.
        this.searchMatchMode = "strict".equals(searchMatchMode) ? "strict" : "fuzzy";
    }

    public void setShowTypeFilter(boolean showTypeFilter) {
        this.showTypeFilter = showTypeFilter;
    }

    public void setShowCategoryFilter(boolean showCategoryFilter) {
        this.showCategoryFilter = showCategoryFilter;
    }

    public void setShowRegionFilter(boolean showRegionFilter) {
        this.showRegionFilter = showRegionFilter;
    }

    public void setShowSortFilter(boolean showSortFilter) {
        this.showSortFilter = showSortFilter;
    }

    public void setShowTagFilter(boolean showTagFilter) {
        this.showTagFilter = showTagFilter;
    }

    public void setShowYearFilter(boolean showYearFilter) {
        this.showYearFilter = showYearFilter;
    }
}
