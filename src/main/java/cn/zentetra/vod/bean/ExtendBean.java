package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A category's filter values (type_extend), each a comma-separated list such as "大陆,香港".
 * The singular and plural getters read the same list.
 */
public class ExtendBean implements Serializable {

    /** Genres. */
    @SerializedName(value = "class", alternate = {"category", "types", "tags"})
    private String category;
    @SerializedName(value = "area", alternate = {"areas"})
    private String area;
    @SerializedName(value = "year", alternate = {"years"})
    private String year;

    public String getCategory() {
        return category;
    }

    public String getTypes() {
        return category;
    }

    public String getTags() {
        return category;
    }

    public String getArea() {
        return area;
    }

    public String getAreas() {
        return area;
    }

    public String getYear() {
        return year;
    }

    public String getYears() {
        return year;
    }
}
