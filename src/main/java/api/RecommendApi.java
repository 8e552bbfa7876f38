/*
 * A single parameterless Retrofit endpoint that fetches the recommendation list as a PageResult of
 * RecommendBean2.
 */
package api;

import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.RecommendBean2;

import retrofit2.http.GET;

import io.reactivex.Observable;

public interface RecommendApi {
    @GET("content/app/recommend-list")
    Observable<PageResult<RecommendBean2>> getRecommendList();//推荐列表
}
