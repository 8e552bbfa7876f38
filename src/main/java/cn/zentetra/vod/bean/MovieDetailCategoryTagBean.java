/*
 * Serializable category tag holding an int id, a name, a slug and a parentId, with each JSON key
 * pinned by @SerializedName to its field name.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MovieDetailCategoryTagBean implements Serializable {
    
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("slug")
    private String slug;
    /**
     * parentId is a plain int, so an unset parent reads 0. Nothing here checks that it refers to
     * an existing tag.
     */
    @SerializedName("parentId")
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
