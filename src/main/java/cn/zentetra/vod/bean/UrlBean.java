/*
 * Holds a name, URL, source string, an integer nid and optional subtitle JSON, and passes them
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must keep
 * the same field order, and CREATOR is the hook Android uses to rebuild instances. equals and
 * hashCode use all five fields, so the bean behaves as a map key or set member only while none of
 * its fields change.
 */
package cn.zentetra.vod.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class UrlBean implements Parcelable {
    
    private String name;
    private String url;
    private String from;
    private int nid;
    private String subtitlesJson;



    public UrlBean(){
        
    }
    

    /**
     * Reads the strings and the int in the exact order writeToParcel writes them; swapping two
     * reads would put values into the wrong fields.
     */
    public UrlBean(Parcel in) {
        name = in.readString();
        url = in.readString();
        from = in.readString();
        nid = in.readInt();
        // subtitlesJson is read only if bytes remain, so a parcel written without that last string
        // still unpacks and leaves it null.
        if (in.dataAvail() > 0) {
            subtitlesJson=in.readString();
        }
    }


    public String getFrom(){
        return from;
    }

    public String getName() {
        return name;
    }

    public int getNid() {
        return nid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSubtitlesJson() {
        return subtitlesJson;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UrlBean urlBean = (UrlBean) o;
        return nid == urlBean.nid
            && Objects.equals(name, urlBean.name)
                && Objects.equals(url, urlBean.url)
                    && Objects.equals(from, urlBean.from)

                        && Objects.equals(subtitlesJson, urlBean.subtitlesJson)
                ;
    }

    public String getUrl() {
        return url;
    }
    
    public void setFrom(String from) {
        this.from = from;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url, from, nid, subtitlesJson);
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public void setSubtitlesJson(String subtitlesJson) {
        this.subtitlesJson = subtitlesJson;
    }
    


    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "UrlBean{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", from='" + from + '\'' +
                ", nid=" + nid +
                ", subtitlesJson='" + subtitlesJson + '\'' +
                '}';
    }

    /**
     * subtitlesJson is written last so the reader's dataAvail check can treat it as optional.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(name);
         dest.writeString(url);
         dest.writeString(from);
         dest.writeInt(nid);
         dest.writeString(subtitlesJson);
    }

    /**
     * Android calls this to rebuild instances and arrays from a parcel.
     */
    public static final Creator<UrlBean> CREATOR = new Creator<UrlBean>() {
        @Override
        public UrlBean createFromParcel(Parcel source) {
            return new UrlBean(source);
        }

        @Override
        public UrlBean[] newArray(int size) {
            return new UrlBean[size];
        }
    };
}
