/*
 * Retrofit endpoints that return either every category or only the root ones, plus the filter
 * metadata for one type category.
 */
package api;

import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.MovieLibraryFilterMetaBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.TypeBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import io.reactivex.Observable;

public interface CategoryApi {
    @GET("content/category/list")
    Observable<PageResult<TypeBean>> getCategories();

    /**
     * The rootsOnly flag is fixed in the relative URL, so this calls the same list endpoint as
     * getCategories with that one extra query parameter.
     */
    @GET("content/category/list?rootsOnly=1")
    Observable<PageResult<TypeBean>> getRootCategories();

    @GET("content/movie/filter-meta")
    Observable<BaseResult<MovieLibraryFilterMetaBean>> getMovieFilterMeta(@Query("typeCategoryId") int typeCategoryId);
}
