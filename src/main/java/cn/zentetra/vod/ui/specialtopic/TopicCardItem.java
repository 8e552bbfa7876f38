/*
 * Holds one topic card's title, source topic and movie list for MovieCardBinder. The constructor
 * and setMovies both replace a null list with an empty one, so getMovies returns null only if the
 * public field is assigned directly.
 */
package cn.zentetra.vod.ui.specialtopic;

import cn.zentetra.vod.bean.SpecialtTopicBean;
import cn.zentetra.vod.bean.VodBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题卡片的数据模型
 */
public class TopicCardItem {
    public String title;
    public List<VodBean> movies;
    public SpecialtTopicBean topic;

    public TopicCardItem(String title, SpecialtTopicBean topic, List<VodBean> movies) {
        this.title = title;
        this.topic = topic;
        this.movies = movies == null ? new ArrayList<>() : movies;
    }

    public SpecialtTopicBean getTopic() { return topic; }

    public String getTitle() { return title; }
    public List<VodBean> getMovies() { return movies; }

    public void setTopic(SpecialtTopicBean topic) { this.topic = topic; }

    public void setTitle(String title) { this.title = title; }
    public void setMovies(List<VodBean> movies) { this.movies = movies == null ? new ArrayList<>() : movies; }
}
