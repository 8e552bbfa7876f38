package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A play line of a movie (one entry of vod_play_list): its episodes' URLs, how its URLs are
 * parsed and how it is named.
 */
public class PlayFromBean {

    @SerializedName("urls")
    private List<UrlBean> urls;
    @SerializedName("parser")
    private ParserBean parser;
    @SerializedName("source_info")
    private SourceInfoBean sourceInfo;

    /** The episodes, in order. */
    public List<UrlBean> getUrls() {
        return urls;
    }

    /** The same list as getUrls. */
    public List<UrlBean> getUrlList() {
        return urls;
    }

    public ParserBean getParser() {
        return parser;
    }

    public SourceInfoBean getSourceInfo() {
        return sourceInfo;
    }

    /**
     * The parse service of the line: api is its address; mode "auto" lets the backend decide,
     * any other mode always parses through api.
     */
    public static class ParserBean {
        @SerializedName("api")
        private String api;
        @SerializedName("mode")
        private String mode;

        public String getApi() {
            return api;
        }

        public String getMode() {
            return mode;
        }
    }

    /**
     * How the line is shown in the line picker.
     */
    public static class SourceInfoBean {
        @SerializedName("display_name")
        private String displayName;

        public String getDisplayName() {
            return displayName;
        }
    }
}
