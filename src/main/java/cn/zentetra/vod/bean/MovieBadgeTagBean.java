package cn.zentetra.vod.bean;

import eb.c_2;

import java.io.Serializable;

/**
 * Colors stay raw strings and are never parsed, so a malformed value only shows up where it is
 * used.
 */
public class MovieBadgeTagBean implements Serializable {
    
    @c_2("id")
    private long id;
    @c_2("name")
    private String name;
    @c_2("color")
    private String color;
    @c_2("textColor")
    private String textColor;
    @c_2("priority")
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
