/*
 * Gson fills the topic's header and its movie list from one response; each stays null when its key
 * is absent, and there are no setters.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A topic with its movies (content/topic/{id}/detail).
 */
public class TopicDetailBean {

    @SerializedName("topic")
    private SpecialtTopicBean topic;
    @SerializedName("list")
    private List<VodBean> list;

    public SpecialtTopicBean getTopic() {
        return topic;
    }

    public List<VodBean> getList() {
        return list;
    }
}
