/*
 * Plain holder for an id, image, name and url, all Strings with matching getters and setters.
 */
package cn.zentetra.vod.bean;

public class GameBean {
    /**
     * Fields have package access, so other classes in this package can reach them without the
     * accessors.
     */
    String id;
    String img;
    String name;
    String url;

    public String getId() {
        return this.id;
    }

    public String getImg() {
        return this.img;
    }

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return this.url;
    }

    public void setId(String id) {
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
