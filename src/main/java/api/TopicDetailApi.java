/*
 * A single Retrofit endpoint that fetches a topic's detail, putting a String topic id into the
 * path, unlike TopicApi's int id.
 */
package api;

import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.TopicDetailBean;

import retrofit2.http.GET;
import retrofit2.http.Path;

import io.reactivex.Observable;

public interface TopicDetailApi {
    @GET("content/topic/{id}/detail")
    Observable<BaseResult<TopicDetailBean>> getTopicDetail(@Path("id") String topicId);
}
