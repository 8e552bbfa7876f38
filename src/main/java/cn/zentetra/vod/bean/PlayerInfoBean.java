/*
 * Holds the descriptive fields of one player entry as strings and makes them Parcelable so they
 * can be passed between Android components. writeToParcel and the Parcel constructor write and
 * read the same ten strings in the same order, and CREATOR uses that constructor to rebuild
 * instances. Getters and setters cover every field, and toString dumps them all for logging.
 */
package cn.zentetra.vod.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayerInfoBean implements Parcelable {
    private String status;
    private String from;
    private String show;
    private String des;
    private String ps;
    private String parse;
    private String parse2;
    private String sort;
    private String tip;
    private String id;

    public PlayerInfoBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: status, from, show, des, ps,
     * parse, parse2, sort, tip, id. Adding, removing or reordering a field on one side only shifts
     * every later value into the wrong field.
     */
    public PlayerInfoBean(Parcel in) {
        status = in.readString();
        from = in.readString();
        show = in.readString();
        des = in.readString();
        ps = in.readString();
        parse = in.readString();
        parse2 = in.readString();
        sort = in.readString();
        tip = in.readString();
        id = in.readString();
    }


    /**
     * Required by Parcelable: Android finds this static field by its name to unparcel instances,
     * so it must stay public, static and named CREATOR.
     */
    public static final Creator<PlayerInfoBean> CREATOR = new Creator<PlayerInfoBean>() {
        @Override
        public PlayerInfoBean createFromParcel(Parcel in) {
            return new PlayerInfoBean(in);
        }

        @Override
        public PlayerInfoBean[] newArray(int size) {
            return new PlayerInfoBean[size];
        }
    };

    public String getDes() {
        return des;
    }

    public String getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns 0 because only strings are written and no file descriptors are involved.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getParse() {
        return parse;
    }

    public String getParse2() {
        return parse2;
    }

    public String getPs() {
        return ps;
    }

    public String getShow() {
        return show;
    }

    public String getSort() {
        return sort;
    }

    public String getStatus() {
        return status;
    }

    public String getTip() {
        return tip;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParse(String parse) {
        this.parse = parse;
    }

    public void setParse2(String parse2) {
        this.parse2 = parse2;
    }

    public void setPs(String ps) {
        this.ps = ps;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    /**
     * Quotes every field; a null field prints as 'null' rather than being skipped.
     */
    @Override
    public String toString() {
        return "PlayerInfoBean{" +
                "status='" + status + '\'' +
                ", from='" + from + '\'' +
                ", show='" + show + '\'' +
                ", des='" + des + '\'' +
                ", ps='" + ps + '\'' +
                ", parse='" + parse + '\'' +
                ", parse2='" + parse2 + '\'' +
                ", sort='" + sort + '\'' +
                ", tip='" + tip + '\'' +
                ", id='" + id + '\'' +
                '}';
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    /**
     * Parcel.writeString accepts null, so unset fields round-trip back as null. The flags argument
     * is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(from);
        dest.writeString(show);
        dest.writeString(des);
        dest.writeString(ps);
        dest.writeString(parse);
        dest.writeString(parse2);
        dest.writeString(sort);
        dest.writeString(tip);
        dest.writeString(id);
    }

}
