package api;

import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.MovieLibraryFilterMetaBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.TypeBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import td.b0_2;

public interface CategoryApi {
    @GET("content/category/list")
    b0_2<PageResult<TypeBean>> getCategories();

    @GET("content/category/list?rootsOnly=1")
    b0_2<PageResult<TypeBean>> getRootCategories();

    @GET("content/movie/filter-meta")
    b0_2<BaseResult<MovieLibraryFilterMetaBean>> getMovieFilterMeta(@Query("typeCategoryId") int typeCategoryId);
}
