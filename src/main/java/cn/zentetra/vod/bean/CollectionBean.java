package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A favorite: a movie (type 1) or a topic (type 3), with what the favorites list shows of it.
 * getData, getItem and getTarget return the same object.
 */
public class CollectionBean {

    @SerializedName("id")
    private int id;
    /** 1 for a movie, 3 for a topic. */
    @SerializedName("type")
    private int type;
    @SerializedName("vodId")
    private int vodId;
    @SerializedName(value = "data", alternate = {"item", "target"})
    private DataBean data;
    /** Selected in the list's edit mode; kept on the device only. */
    private transient boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVodId() {
        return vodId;
    }

    public void setVodId(int vodId) {
        this.vodId = vodId;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public DataBean getItem() {
        return data;
    }

    public DataBean getTarget() {
        return data;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The favorited movie or topic: its id, name and picture (also read as getCover).
     */
    public static class DataBean {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName(value = "pic", alternate = {"cover"})
        private String pic;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getCover() {
            return pic;
        }
    }
}
