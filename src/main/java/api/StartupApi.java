package api;

import cn.zentetra.vod.bean.AppBootstrapBean;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.StartBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import td.b0_2;

public interface StartupApi {
    /**
     * version and os go as query strings. Retrofit omits a query whose value is null.
     */
    @GET("platform/app/bootstrap")
    b0_2<BaseResult<AppBootstrapBean>> getAppBootstrap(@Query("version") String version,
                                                          @Query("os") String os);

    @GET("content/app/startup")
    b0_2<BaseResult<StartBean>> getStartup();
}
