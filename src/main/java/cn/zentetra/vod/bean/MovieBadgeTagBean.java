/*
 * Serializable badge tag with an id, a name, two colors and a priority, all read and written
 * unchecked through accessors.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MovieBadgeTagBean implements Serializable {
    
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("color")
    private String color;
    @SerializedName("textColor")
    private String textColor;
    /**
     * Plain int, so a tag whose priority is never set reads 0.
     */
    @SerializedName("priority")
    private int priority;
    
    public String getColor() {
        return color;
    }
    
    public long getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public int getPriority() {
        return priority;
    }
    
    public String getTextColor() {
        return textColor;
    }
    
    public void setColor(String color) {
        this.color = color;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
}
