/*
 * Generic page of results: a List of T with a page number, limit, total, sort key and two extra
 * Strings. searchId and aiTrigger have getters but no setters, and because Gson sets fields
 * directly they can still be filled from JSON.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Page<T> {
    
    /**
     * Gson reads either the key "limit" or "pageSize" into this field and writes it back under
     * "limit"; for example, {"pageSize":20} gives getLimit() 20.
     */
    @SerializedName(alternate = "pageSize", value = "limit")
    private int limit;
    private List<T> list;
    private int page;
    private int total;
    private String sort_by;
    private String searchId;
    private String aiTrigger;
    
    public String getAiTrigger() {
        return aiTrigger;
    }
    
    public int getLimit() {
        return limit;
    }
    
    public List<T> getList() {
        return list;
    }
    
    public int getPage() {
        return page;
    }
    
    public String getSearchId() {
        return searchId;
    }
    
    public String getSortBy() {
        return sort_by;
    }
    
    public int getTotal() {
        return total;
    }
    
    public void setLimit(int limit) {
        this.limit = limit;
    }
    
    public void setList(List<T> list) {
        this.list = list;
    }
    
    public void setPage(int page) {
        this.page = page;
    }
    
    public void setSortBy(String sort_by) {
        this.sort_by = sort_by;
    }
    
    public void setTotal(int total) {
        this.total = total;
    }
}
