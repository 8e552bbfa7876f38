/*
 * Retrofit endpoints for app startup: a bootstrap call keyed by app version and OS string, and a
 * parameterless startup call, both wrapped in BaseResult.
 */
package api;

import cn.zentetra.vod.bean.AppBootstrapBean;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.StartBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import io.reactivex.Observable;

public interface StartupApi {
    @GET("platform/app/bootstrap")
    Observable<BaseResult<AppBootstrapBean>> getAppBootstrap(@Query("version") String version,
                                                          @Query("os") String os);

    @GET("content/app/startup")
    Observable<BaseResult<StartBean>> getStartup();
}
