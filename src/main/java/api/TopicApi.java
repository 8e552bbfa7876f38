/*
 * Retrofit endpoints for topics and favorites. Five methods query one topic list endpoint with
 * different parameter sets, from the full filter down to none. The others add a movie to the
 * collection or remove it, read one topic's favorite state, and page the favorites.
 * TopicFavoriteState is the payload of the favorite lookup.
 */
package api;

import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.CollectionBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.SpecialtTopicBean;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import io.reactivex.Observable;

public interface TopicApi {
    /**
     * Sends every filter at once. onlyWithMovies is an int flag, not a boolean, and paging uses
     * pageSize, as the paged getAllTopics does, rather than the movie APIs' limit.
     */
    @GET("content/topic/list")
    Observable<PageResult<SpecialtTopicBean>> getTopicList(@Query("parent_category_id") int parentCategoryId,
                                                        @Query("topic_level") int topicLevel,
                                                        @Query("only_with_movies") int onlyWithMovies,
                                                        @Query("page") int page,
                                                        @Query("pageSize") int pageSize);

    /**
     * getTopicListByType, getTopicListByLevel and getAllTopics share this endpoint and send only
     * their own filter, or none (the paged getAllTopics sends only its page).
     */
    @GET("content/topic/list")
    Observable<PageResult<SpecialtTopicBean>> getTopicListByType(@Query("topic_type") String topicType);

    @GET("content/topic/list")
    Observable<PageResult<SpecialtTopicBean>> getTopicListByLevel(@Query("topic_level") int topicLevel);

    @GET("content/topic/list")
    Observable<PageResult<SpecialtTopicBean>> getAllTopics();

    /**
     * Overloads the parameterless getAllTopics. Callers choose whether the request is paged by
     * which overload they call.
     */
    @GET("content/topic/list")
    Observable<PageResult<SpecialtTopicBean>> getAllTopics(@Query("page") int page,
                                                         @Query("pageSize") int pageSize);

    ///新增收藏
    @FormUrlEncoded
    @POST("content/movie")
    Observable<BaseResult<String>> addToCollection(@Field("mid") int mid,
                                                @Field("type") int type,
                                                @Field("id") int id,
                                                @Field("sid") int sid,
                                                @Field("nid") int nid);

    ///取消收藏
    @DELETE("content/movie")
    Observable<BaseResult<String>> removeFromCollection(@Query("mid") int mid,
                                                          @Query("type") int type,
                                                          @Query("id") int id);

    /**
     * The topic id fills the path, and the response carries only the favorite flag and its time.
     */
    @GET("content/topic/{id}/favorite")
    Observable<BaseResult<TopicFavoriteState>> getTopicFavorite(@Path("id") int topicId);

    /**
     * Here the page of favorites is nested inside BaseResult, unlike the list calls above, which
     * return PageResult directly.
     */
    @GET("content/topic/favorites")
    Observable<BaseResult<PageResult<CollectionBean>>> getFavorites(@Query("page") int page,
                                                                   @Query("pageSize") int pageSize);

    /**
     * Response body for getTopicFavorite. Its fields are public and also exposed through getters
     * and setters.
     */
    class TopicFavoriteState {
        public boolean favorite;
        public long favTime;

        public boolean isFavorite() {
            return favorite;
        }

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        public long getFavTime() {
            return favTime;
        }

        public void setFavTime(long favTime) {
            this.favTime = favTime;
        }
    }
}
