/*
 * Retrofit endpoints for weekly sign-in: reading sign info, signing, and claiming a reward for a
 * number of days. The responses are the beans themselves, not wrapped in BaseResult.
 */
package api;

import cn.zentetra.vod.bean.ClaimRewardBean;
import cn.zentetra.vod.bean.SignInfoBean;
import cn.zentetra.vod.bean.SignResultBean;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import io.reactivex.Observable;

public interface WeeklySignApi {
    @GET("user-center/user/weekly-sign/info")
    Observable<SignInfoBean> getSignInfo();

    @POST("user-center/user/weekly-sign/sign")
    Observable<SignResultBean> signWeekly();

    /**
     * The days value is sent as a form field, which is why this call is form-url-encoded.
     */
    @FormUrlEncoded
    @POST("user-center/user/weekly-sign/claim")
    Observable<ClaimRewardBean> claimWeeklySignReward(@Field("days") int days);
}
