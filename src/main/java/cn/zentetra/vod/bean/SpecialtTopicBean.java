package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A topic (a curated list of movies) in the topic lists (content/topic/list). tags and videoIds
 * are comma-separated; getName and getTitle read the same field.
 */
public class SpecialtTopicBean {

    @SerializedName("id")
    private String id;
    @SerializedName(value = "name", alternate = {"title"})
    private String name;
    @SerializedName(value = "image", alternate = {"cover"})
    private String image;
    @SerializedName(value = "intro", alternate = {"description"})
    private String intro;
    /** HTML text of the topic. */
    @SerializedName("content")
    private String content;
    @SerializedName("tags")
    private String tags;
    @SerializedName("type")
    private String type;
    @SerializedName("video_count")
    private int videoCount;
    @SerializedName("video_ids")
    private String videoIds;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getIntro() {
        return intro;
    }

    public String getContent() {
        return content;
    }

    public String getTags() {
        return tags;
    }

    public String getType() {
        return type;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public String getVideoIds() {
        return videoIds;
    }
}
