package api;

import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.VodBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import io.reactivex.Observable;

/**
 * 电影筛选API
 */
public interface MovieFilterApi {

    /**
     * 多条件筛选电影
     * @param typeId 主分类ID
     * @param category 二级分类
     * @param lang 语言
     * @param area 国家/地区
     * @param year 年份
     * @param sort 排序方式
     * @param page 页码
     * @param pageSize 每页条数
     * @return 筛选后的电影列表
     */
    @GET("content/movie/list")
    Observable<PageResult<VodBean>> getFilteredMovies(
            @Query("type") int typeId,
            @Query("class") String category,
            @Query("lang") String lang,
            @Query("area") String area,
            @Query("year") String year,
            @Query("by") String sort,
            @Query("page") int page,
            @Query("limit") int pageSize
    );
}
