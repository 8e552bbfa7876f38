/*
 * Retrofit endpoints for movie lists filtered by actor or by class, paged comments, and one
 * movie's detail, each returned as an RxJava Observable.
 */
package api;

import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.CommentBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.VodBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import io.reactivex.Observable;

public interface MovieApi {
    @GET("content/movie/list")
    Observable<PageResult<VodBean>> getMoviesByActor(@Query("type") int type,
                                                   @Query("actor") String actor,
                                                   @Query("page") int page,
                                                   @Query("limit") int limit);

    /**
     * Shares the list endpoint with getMoviesByActor. Only the filter differs: it is sent as class
     * instead of actor, with the same type, page and limit.
     */
    @GET("content/movie/list")
    Observable<PageResult<VodBean>> getMoviesByClass(@Query("type") int type,
                                                   @Query("class") String className,
                                                   @Query("page") int page,
                                                   @Query("limit") int limit);

    @GET("content/comment")
    Observable<PageResult<CommentBean>> getComments(
            @Query("rid") int rid,
            @Query("mid") String mid,
            @Query("page") int page,
            @Query("limit") int limit);

    /**
     * Unlike the list calls, this returns a single VodBean wrapped in BaseResult rather than a
     * PageResult.
     */
    @GET("content/movie/detail")
    Observable<BaseResult<VodBean>> getMovieDetail(
            @Query("vod_id") int vodId,
            @Query("rel_limit") int rel_limit);
}
