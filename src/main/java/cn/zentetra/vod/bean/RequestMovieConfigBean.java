/*
 * Describes one film-request option, giving the points it costs, its day limit, its sort order,
 * its status and whether it is custom.
 */
package cn.zentetra.vod.bean;

/**
 * 求片配置响应
 */
public class RequestMovieConfigBean {

    private int id;
    private String name;
    private int points_required;
    private int day_limit;
    private int is_custom;
    private int sort;
    private int status;

    public int getId() { return id; }
    public String getName() { return name; }
    public int getPointsRequired() { return points_required; }
    public int getDayLimit() { return day_limit; }
    public int getIsCustom() { return is_custom; }
    /**
     * True only when the field is exactly 1; 0, 2 or a missing field all give false.
     */
    public boolean isCustom() { return is_custom == 1; }
    public int getSort() { return sort; }
    public int getStatus() { return status; }

    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setPointsRequired(int pr) { this.points_required = pr; }
    public void setDayLimit(int dl) { this.day_limit = dl; }
    public void setIsCustom(int is_custom) { this.is_custom = is_custom; }
    public void setSort(int sort) { this.sort = sort; }
    public void setStatus(int status) { this.status = status; }
}
