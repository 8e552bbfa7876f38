package api;

import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.TopicDetailBean;

import retrofit2.http.GET;
import retrofit2.http.Path;

import td.b0_2;

public interface TopicDetailApi {
    /**
     * The topic id is a String path segment here, though TopicApi uses an int id.
     */
    @GET("content/topic/{id}/detail")
    b0_2<BaseResult<TopicDetailBean>> getTopicDetail(@Path("id") String topicId);
}
