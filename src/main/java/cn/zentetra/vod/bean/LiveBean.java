/*
 * Serializable record of a name, url, image and long id. The fields have package access, so
 * classes in the same package can read them without the getters.
 */
package cn.zentetra.vod.bean;

import java.io.Serializable;

public class LiveBean implements Serializable {
    
    String name;
    String url;
    String img;
    /**
     * Zero until setId is called.
     */
    long id;
    
    public long getId() {
        return id;
    }
    
    public String getImg() {
        return img;
    }
    
    public String getName() {
        return name;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public void setImg(String img) {
        this.img = img;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
}
