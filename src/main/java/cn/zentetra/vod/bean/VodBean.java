package cn.zentetra.vod.bean;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import cn.zentetra.vod.ui.home.Vod;

/**
 * One movie or series as the content API serves it, in lists and on the detail page.
 *
 * The vod_* fields carry the catalogue's own JSON keys (vod_id, vod_name, ...); both the camel-case
 * getters (getVodName) and the key-shaped ones (getVod_name) read the same field. The other fields
 * use the content API's camel-case keys. Fields the payload leaves out stay null, 0 or false.
 *
 * Parcelable through its JSON form, so every field, nested lists included, survives an Intent.
 */
public class VodBean implements Vod {

    private static final Gson PARCEL_GSON = new Gson();

    // catalogue fields (vod_* keys)
    private int vod_id;
    private String vod_name;
    private String vod_sub;
    private String vod_en;
    private String vod_pic;
    private String vod_pic_thumb;
    private String vod_actor;
    private String vod_director;
    private String vod_class;
    private String vod_year;
    private String vod_area;
    private String vod_lang;
    private String vod_remarks;
    private String vod_blurb;
    private String vod_intro;
    private String vod_content;
    private String vod_score;
    private int vod_hits;
    private String vod_version;
    private String vod_definition;
    private String vod_play_from;
    private String vod_play_url;
    private String vod_current_episode;
    private String vod_total_episodes;
    /** Play lines with their episode URLs. */
    private List<PlayFromBean> vod_play_list;
    /** Category tags of the detail page; child tags have parentId > 0. */
    private List<MovieDetailCategoryTagBean> category_tags;
    private String custom_tag;
    private String custom_tag_color;
    private String custom_tag_bg;
    private String custom_tag_text_color;
    private int type_id;
    private String type_name;
    private TypeBean type;

    // content API fields (camel-case keys)
    private String title;
    private String coverUrl;
    private String bigCoverUrl;
    private String bannerUrl;
    private String picUrl;
    private String ambientUrl;
    private String linkUrl;
    private boolean singleImageMode;
    private String pic;
    private String picBig;
    private String image;
    private String imageUrl;
    private String thumbnailUrl;
    private String score;
    private String scoreText;
    private String rating;
    private int ratingCount;
    /** Count of ratings per star, one to five stars. */
    private List<Long> starCounts;
    private int commentCount;
    private int hits;
    private int rank;
    private int sequence;
    private int status;
    private int published;
    /** 1 when the movie is recommended. */
    @SerializedName("isRecommend")
    private int recommend;
    private String tags;
    private String tagName;
    private String tagText;
    private String tagColor;
    private String tagTextColor;
    private String tagBgColor;
    private String tagStyle;
    private String tagType;
    private String defaultTag;
    private String tip;
    private String tipText;
    private String upTitle;
    private String updateTag;
    private String languageTag;
    private String version;
    private String versionName;
    private String versionFormat;
    private String versionIcon;
    private String versionText;
    private String versionTag;
    private String versionTagType;
    private String versionTagColor;
    private String versionTagBgColor;
    private String customVersion;
    private String resourceVersion;
    private String definition;
    private String vipLabel;
    private String typeLabel;
    private String typeCode;
    private String mediaType;
    private String contentType;
    private String genre;
    private String category;
    private List<String> categoryNames;
    private String categoryText;
    private List<Long> filterTagIds;
    private List<MovieBadgeTagBean> badgeTags;
    private String mark;
    private String latest;
    private String summary;
    private String content;
    private String blurb;
    private String doubanRating;
    private String doubanScore;
    private String imdbRating;
    private String tmdbRate;
    @SerializedName("isVip")
    private int isVip;
    @SerializedName("isPayPerView")
    private int isPayPerView;
    @SerializedName("needVip")
    private boolean needVip;
    @SerializedName("requiredPurchase")
    private boolean requiredPurchase;
    private int price;
    private List<Integer> vipAllowedMemberGroupIds;
    private List<GoMoviePlaySource> playSources;
    /** The detail answer's credited people with their person ids. */
    private List<GoMovieActor> actors;
    private List<GoMovieEpisode> episodes;

    // ---- Vod ----

    @Override
    public String getId() {
        return String.valueOf(vod_id);
    }

    @Override
    public String getName() {
        return vod_name;
    }

    @Override
    public String getSubtitle() {
        return vod_sub;
    }

    @Override
    public String getDescription() {
        return vod_content;
    }

    @Override
    public String getPosterUrl() {
        return vod_pic;
    }

    @Override
    public String getRemarks() {
        return vod_remarks;
    }

    @Override
    public String getDirector() {
        return vod_director;
    }

    @Override
    public String getActors() {
        return vod_actor;
    }

    /**
     * The leading digits of vod_year ("2023" or "2023-05" give 2023); 0 when there are none.
     */
    @Override
    public int getYear() {
        if (vod_year == null) {
            return 0;
        }
        String text = vod_year.trim();
        int end = 0;
        while (end < text.length() && end < 9 && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(text.substring(0, end));
    }

    @Override
    public String getArea() {
        return vod_area;
    }

    @Override
    public String getLanguage() {
        return vod_lang;
    }

    // ---- derived ----

    /** The smaller picture, vod_pic_thumb. */
    public String getVodPicSub() {
        return vod_pic_thumb;
    }

    /** The poster picture used for play records, vod_pic. */
    public String getVodImgUrl() {
        return vod_pic;
    }

    /** isVip arrives as 0 or 1. */
    public boolean isVip() {
        return isVip == 1;
    }

    /**
     * The episode numbered episodeNid of the play source whose id is sortId, or null.
     */
    public static GoMovieEpisode findEpisode(VodBean video, int sortId, int episodeNid) {
        if (video == null || video.playSources == null) {
            return null;
        }
        for (GoMoviePlaySource source : video.playSources) {
            if (source == null || source.id != sortId) {
                continue;
            }
            if (source.episodes == null) {
                return null;
            }
            for (GoMovieEpisode episode : source.episodes) {
                if (episode != null && episode.nid == episodeNid) {
                    return episode;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The quality of that episode whose url equals url, or null.
     */
    public static GoMovieQuality findQuality(VodBean video, int sortId, int episodeNid, String url) {
        GoMovieEpisode episode = findEpisode(video, sortId, episodeNid);
        if (episode == null || episode.qualities == null || url == null) {
            return null;
        }
        for (GoMovieQuality quality : episode.qualities) {
            if (quality != null && url.equals(quality.url)) {
                return quality;
            }
        }
        return null;
    }

    // ---- Parcelable ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(PARCEL_GSON.toJson(this));
    }

    public static final Creator<VodBean> CREATOR = new Creator<VodBean>() {
        @Override
        public VodBean createFromParcel(Parcel source) {
            VodBean bean = PARCEL_GSON.fromJson(source.readString(), VodBean.class);
            return bean != null ? bean : new VodBean();
        }

        @Override
        public VodBean[] newArray(int size) {
            return new VodBean[size];
        }
    };

    // ---- accessors ----

    public int getVodId() {
        return vod_id;
    }

    public int getVod_id() {
        return vod_id;
    }

    public void setVodId(int vod_id) {
        this.vod_id = vod_id;
    }

    public String getVodName() {
        return vod_name;
    }

    public String getVod_name() {
        return vod_name;
    }

    public void setVodName(String vod_name) {
        this.vod_name = vod_name;
    }

    public void setVod_name(String vod_name) {
        this.vod_name = vod_name;
    }

    public void setName(String vod_name) {
        this.vod_name = vod_name;
    }

    public void setVod_sub(String vod_sub) {
        this.vod_sub = vod_sub;
    }

    public void setVod_en(String vod_en) {
        this.vod_en = vod_en;
    }

    public String getVodPic() {
        return vod_pic;
    }

    public String getVod_pic() {
        return vod_pic;
    }

    public void setVodPic(String vod_pic) {
        this.vod_pic = vod_pic;
    }

    public void setPosterUrl(String vod_pic) {
        this.vod_pic = vod_pic;
    }

    public void setVodPicThumb(String vod_pic_thumb) {
        this.vod_pic_thumb = vod_pic_thumb;
    }

    public String getVodActor() {
        return vod_actor;
    }

    public String getVod_actor() {
        return vod_actor;
    }

    public String getActor() {
        return vod_actor;
    }

    public void setVodActor(String vod_actor) {
        this.vod_actor = vod_actor;
    }

    public void setActor(String vod_actor) {
        this.vod_actor = vod_actor;
    }

    public void setDirector(String vod_director) {
        this.vod_director = vod_director;
    }

    public String getVodClass() {
        return vod_class;
    }

    public String getVod_class() {
        return vod_class;
    }

    public String getVodYear() {
        return vod_year;
    }

    public String getVod_year() {
        return vod_year;
    }

    public void setVodYear(String vod_year) {
        this.vod_year = vod_year;
    }

    public void setYear(String vod_year) {
        this.vod_year = vod_year;
    }

    public String getVodArea() {
        return vod_area;
    }

    public String getVod_area() {
        return vod_area;
    }

    public void setVodArea(String vod_area) {
        this.vod_area = vod_area;
    }

    public String getVodRemarks() {
        return vod_remarks;
    }

    public String getVod_remarks() {
        return vod_remarks;
    }

    public void setVodRemarks(String vod_remarks) {
        this.vod_remarks = vod_remarks;
    }

    public String getVodBlurb() {
        return vod_blurb;
    }

    public String getVod_blurb() {
        return vod_blurb;
    }

    public void setVodBlurb(String vod_blurb) {
        this.vod_blurb = vod_blurb;
    }

    public void setVod_blurb(String vod_blurb) {
        this.vod_blurb = vod_blurb;
    }

    public void setVodIntro(String vod_intro) {
        this.vod_intro = vod_intro;
    }

    public String getVodContent() {
        return vod_content;
    }

    public String getVod_content() {
        return vod_content;
    }

    public void setVodContent(String vod_content) {
        this.vod_content = vod_content;
    }

    public void setVod_content(String vod_content) {
        this.vod_content = vod_content;
    }

    public String getVodScore() {
        return vod_score;
    }

    public String getVod_score() {
        return vod_score;
    }

    public void setVodScore(String vod_score) {
        this.vod_score = vod_score;
    }

    public int getVodHits() {
        return vod_hits;
    }

    public String getVodVersion() {
        return vod_version;
    }

    public String getVod_version() {
        return vod_version;
    }

    public String getVodDefinition() {
        return vod_definition;
    }

    public void setVodPlayFrom(String vod_play_from) {
        this.vod_play_from = vod_play_from;
    }

    public void setVodPlayUrl(String vod_play_url) {
        this.vod_play_url = vod_play_url;
    }

    public String getVod_current_episode() {
        return vod_current_episode;
    }

    public String getVod_total_episodes() {
        return vod_total_episodes;
    }

    public List<PlayFromBean> getPlayFromList() {
        return vod_play_list;
    }

    public List<MovieDetailCategoryTagBean> getCategory_tags() {
        return category_tags;
    }

    public String getCustomTag() {
        return custom_tag;
    }

    public String getCustom_tag() {
        return custom_tag;
    }

    public String getCustomTagColor() {
        return custom_tag_color;
    }

    public String getCustom_tag_color() {
        return custom_tag_color;
    }

    public String getCustomTagBgColor() {
        return custom_tag_bg;
    }

    public String getCustom_tag_bg() {
        return custom_tag_bg;
    }

    public String getCustomTagTextColor() {
        return custom_tag_text_color;
    }

    public int getTypeId() {
        return type_id;
    }

    public String getTypeName() {
        return type_name;
    }

    public TypeBean getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getBigCoverUrl() {
        return bigCoverUrl;
    }

    /** Picture of a wide card (the first card of a row): the big cover. */
    public String getCardPicUrl() {
        return bigCoverUrl;
    }

    public void setBigCoverUrl(String bigCoverUrl) {
        this.bigCoverUrl = bigCoverUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getAmbientUrl() {
        return ambientUrl;
    }

    public void setAmbientUrl(String ambientUrl) {
        this.ambientUrl = ambientUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public boolean isSingleImageMode() {
        return singleImageMode;
    }

    public void setSingleImageMode(boolean singleImageMode) {
        this.singleImageMode = singleImageMode;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPicBig() {
        return picBig;
    }

    public void setPicBig(String picBig) {
        this.picBig = picBig;
    }

    public String getImage() {
        return image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getScore() {
        return score;
    }

    public String getScoreText() {
        return scoreText;
    }

    public String getRating() {
        return rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public List<Long> getStarCounts() {
        return starCounts;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getHits() {
        return hits;
    }

    public int getRank() {
        return rank;
    }

    public int getSequence() {
        return sequence;
    }

    public int getStatus() {
        return status;
    }

    public int getPublished() {
        return published;
    }

    public boolean isRecommend() {
        return recommend == 1;
    }

    public String getTags() {
        return tags;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagText(String tagText) {
        this.tagText = tagText;
    }

    public String getTagColor() {
        return tagColor;
    }

    public void setTagColor(String tagColor) {
        this.tagColor = tagColor;
    }

    public String getTagTextColor() {
        return tagTextColor;
    }

    public void setTagTextColor(String tagTextColor) {
        this.tagTextColor = tagTextColor;
    }

    public String getTagBgColor() {
        return tagBgColor;
    }

    public String getTagStyle() {
        return tagStyle;
    }

    public String getTagType() {
        return tagType;
    }

    public String getDefaultTag() {
        return defaultTag;
    }

    public String getTip() {
        return tip;
    }

    public String getTipText() {
        return tipText;
    }

    public String getUpTitle() {
        return upTitle;
    }

    public String getUpdateTag() {
        return updateTag;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionFormat() {
        return versionFormat;
    }

    public String getVersionIcon() {
        return versionIcon;
    }

    public String getVersionText() {
        return versionText;
    }

    public String getVersionTag() {
        return versionTag;
    }

    public String getVersionTagType() {
        return versionTagType;
    }

    public String getVersionTagColor() {
        return versionTagColor;
    }

    public String getVersionTagBgColor() {
        return versionTagBgColor;
    }

    public String getCustomVersion() {
        return customVersion;
    }

    public void setResourceVersion(String resourceVersion) {
        this.resourceVersion = resourceVersion;
    }

    public String getDefinition() {
        return definition;
    }

    public String getVipLabel() {
        return vipLabel;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getGenre() {
        return genre;
    }

    public String getCategory() {
        return category;
    }

    public List<String> getCategoryNames() {
        return categoryNames;
    }

    public String getCategoryText() {
        return categoryText;
    }

    public List<Long> getFilterTagIds() {
        return filterTagIds;
    }

    public List<MovieBadgeTagBean> getBadgeTags() {
        return badgeTags;
    }

    public String getMark() {
        return mark;
    }

    public String getLatest() {
        return latest;
    }

    public String getSummary() {
        return summary;
    }

    public String getContent() {
        return content;
    }

    public String getBlurb() {
        return blurb;
    }

    public String getDoubanRating() {
        return doubanRating;
    }

    public String getDoubanScore() {
        return doubanScore;
    }

    public String getImdbRating() {
        return imdbRating;
    }

    public String getTmdbRate() {
        return tmdbRate;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public void setIsPayPerView(int isPayPerView) {
        this.isPayPerView = isPayPerView;
    }

    public boolean isNeedVip() {
        return needVip;
    }

    public boolean isRequiredPurchase() {
        return requiredPurchase;
    }

    public int getPrice() {
        return price;
    }

    public List<Integer> getVipAllowedMemberGroupIds() {
        return vipAllowedMemberGroupIds;
    }

    public List<GoMoviePlaySource> getPlaySources() {
        return playSources;
    }

    public List<GoMovieEpisode> getEpisodes() {
        return episodes;
    }

    public List<GoMovieActor> getActorCredits() {
        return actors;
    }

    /**
     * A credited person of the detail answer: the id ActorProfileSheet loads and the name.
     */
    public static class GoMovieActor {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A play source of the content API, with its episodes.
     */
    public static class GoMoviePlaySource {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        /** 1 when the source needs a membership. */
        @SerializedName("needVip")
        private int needVip;
        @SerializedName("vipAllowedMemberGroupIds")
        private List<Integer> vipAllowedMemberGroupIds;
        @SerializedName("episodes")
        private List<GoMovieEpisode> episodes;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getNeedVip() {
            return needVip;
        }

        public List<Integer> getVipAllowedMemberGroupIds() {
            return vipAllowedMemberGroupIds;
        }

        public List<GoMovieEpisode> getEpisodes() {
            return episodes;
        }
    }

    /**
     * An episode of a play source: nid is its number within the source.
     */
    public static class GoMovieEpisode {
        @SerializedName("id")
        private long id;
        @SerializedName("nid")
        private int nid;
        @SerializedName("name")
        private String name;
        @SerializedName("needVip")
        private int needVip;
        @SerializedName("vipAllowedMemberGroupIds")
        private List<Integer> vipAllowedMemberGroupIds;
        @SerializedName("qualities")
        private List<GoMovieQuality> qualities;
        @SerializedName("subtitles")
        private List<GoMovieSubtitle> subtitles;

        public long getId() {
            return id;
        }

        public int getNid() {
            return nid;
        }

        public String getName() {
            return name;
        }

        public int getNeedVip() {
            return needVip;
        }

        public List<Integer> getVipAllowedMemberGroupIds() {
            return vipAllowedMemberGroupIds;
        }

        public List<GoMovieQuality> getQualities() {
            return qualities;
        }

        public List<GoMovieSubtitle> getSubtitles() {
            return subtitles;
        }
    }

    /**
     * One playable quality of an episode, keyed by its url. The flags are 0 or 1.
     */
    public static class GoMovieQuality {
        @SerializedName("name")
        private String name;
        @SerializedName("url")
        private String url;
        @SerializedName("needVip")
        private int needVip;
        @SerializedName("needLogin")
        private int needLogin;
        @SerializedName("isPayPerView")
        private int isPayPerView;
        /** Coins charged to play this quality. */
        @SerializedName("pointsPlay")
        private int pointsPlay;
        @SerializedName("vipAllowedMemberGroupIds")
        private List<Integer> vipAllowedMemberGroupIds;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public int getNeedVip() {
            return needVip;
        }

        public int getNeedLogin() {
            return needLogin;
        }

        public int getIsPayPerView() {
            return isPayPerView;
        }

        public int getPointsPlay() {
            return pointsPlay;
        }

        public List<Integer> getVipAllowedMemberGroupIds() {
            return vipAllowedMemberGroupIds;
        }
    }

    /**
     * A subtitle track of an episode.
     */
    public static class GoMovieSubtitle {
        @SerializedName("label")
        private String label;
        @SerializedName("lang")
        private String lang;
        @SerializedName("url")
        private String url;

        public String getLabel() {
            return label;
        }

        public String getLang() {
            return lang;
        }

        public String getUrl() {
            return url;
        }
    }
}
