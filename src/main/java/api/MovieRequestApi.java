/*
 * Retrofit endpoints that page the movie list by a request_type string, with or without a type id.
 */
package api;

import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.VodBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import io.reactivex.Observable;

public interface MovieRequestApi {
    @GET("content/movie/list")
    Observable<PageResult<VodBean>> getMoviesByRequestType(@Query("type") int typeId,
                                                        @Query("request_type") String requestType,
                                                        @Query("limit") int limit,
                                                        @Query("page") int page);

    /**
     * Uses the same endpoint as getMoviesByRequestType but leaves out the type parameter. In both
     * methods limit comes before page, the reverse of MovieApi's order.
     */
    @GET("content/movie/list")
    Observable<PageResult<VodBean>> getMoviesByRequestPage(@Query("request_type") String requestType,
                                                        @Query("limit") int limit,
                                                        @Query("page") int page);
}
