package cn.zentetra.vod.bean;

import eb.c_2;

import java.io.Serializable;

/**
 * parentId is a primitive, so a missing parent reads as 0 and matches an explicit 0.
 */
public class MovieDetailCategoryTagBean implements Serializable {
    
    @c_2("id")
    private int id;
    @c_2("name")
    private String name;
    @c_2("slug")
    private String slug;
    @c_2("parentId")
    private int parentId;
    
    public int getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public int getParentId() {
        return parentId;
    }
    
    public String getSlug() {
        return slug;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
    
    public void setSlug(String slug) {
        this.slug = slug;
    }
}
