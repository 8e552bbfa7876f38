/*
 * Retrofit endpoints for a film's danmaku: sending, listing, fetching external danmaku for a play
 * item, withdrawing, reporting or liking one by id, and listing report types. Each call returns an
 * RxJava Observable of BaseResult.
 */
package api;

import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.CommentReportTypeDto;
import cn.zentetra.vod.bean.DanmuListGoWrapper;
import cn.zentetra.vod.bean.DanmuReportJsonBody;
import cn.zentetra.vod.bean.DanmuSendJsonBody;
import cn.zentetra.vod.bean.ExternalDanmakuResponseDto;
import cn.zentetra.vod.bean.UgcDanmakuDto;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import io.reactivex.Observable;

public interface DanmakuApi {

    @POST("content/danmaku/send")
    Observable<BaseResult<UgcDanmakuDto>> sendDanmaku(@Body DanmuSendJsonBody body);

    @GET("content/danmaku/list")
    Observable<BaseResult<DanmuListGoWrapper>> getDanmakuList(
            @Query("filmId") int filmId,
            @Query("max") int max
    );

    /**
     * Posts to the same send endpoint as sendDanmaku, but the body is built from a free key-value
     * map, so field names are not checked at compile time.
     */
    @POST("content/danmaku/send")
    Observable<BaseResult<UgcDanmakuDto>> sendDanmakuMap(@Body Map<String, Object> body);

    @GET("content/danmaku/external")
    Observable<BaseResult<ExternalDanmakuResponseDto>> getExternalDanmaku(@Query("contentId") int contentId, @Query("playItemId") int playItemId);

    /**
     * The id fills the path segment. The three per-danmaku actions differ only in their last
     * segment, and only report sends a body.
     */
    @POST("content/danmaku/{id}/withdraw")
    Observable<BaseResult<Object>> withdrawDanmaku(@Path("id") long id);

    @POST("content/danmaku/{id}/report")
    Observable<BaseResult<Object>> reportDanmaku(@Path("id") long id, @Body DanmuReportJsonBody body);

    @POST("content/danmaku/{id}/like")
    Observable<BaseResult<Object>> likeDanmaku(@Path("id") long id);

    @GET("content/report/types")
    Observable<BaseResult<List<CommentReportTypeDto>>> getReportTypes(@Query("targetType") String targetType);
}
