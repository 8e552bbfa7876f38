/*
 * Declares the Retrofit service that maps client calls onto the backend's HTTP endpoints: sign-in,
 * captcha, account binding, devices, messages, invites, payments, tasks, movie listing and search,
 * comments, favourites, playback and AI conversations. Retrofit builds each request from the
 * annotations alone: the HTTP method, a path relative to the base URL, query or form keys and a
 * body. Every method returns an RxJava 2 Observable (aliased as ApiCall) that wraps either
 * BaseResult or PageResult. The interface holds no state. Any order between calls, such as getting
 * a QR id before checking its status, is left to callers.
 */
package api

import cn.zentetra.av.CheckVodTrySeeBean
import cn.zentetra.vod.bean.AccountDeletionStatusBean
import cn.zentetra.vod.bean.AiCapabilities
import cn.zentetra.vod.bean.AiConversationBean
import cn.zentetra.vod.bean.AiConversationMessageBean
import cn.zentetra.vod.bean.AiConversationPage
import cn.zentetra.vod.bean.AiConversationSendResult
import cn.zentetra.vod.bean.AiTaskBean
import cn.zentetra.vod.bean.AppUpdateBean
import cn.zentetra.vod.bean.AuthLoginCapabilitiesBean
import cn.zentetra.vod.bean.AuthOauthSocialPlatformBean
import cn.zentetra.vod.bean.AuthRegisterSettingBean
import cn.zentetra.vod.bean.AuthTermBean
import cn.zentetra.vod.bean.BaseResult
import cn.zentetra.vod.bean.BindGateCheckBean
import cn.zentetra.vod.bean.BindStatusBean
import cn.zentetra.vod.bean.BuiltinCaptchaBean
import cn.zentetra.vod.bean.CaptchaCheckRequiredBean
import cn.zentetra.vod.bean.CaptchaConfigBean
import cn.zentetra.vod.bean.CaptchaPublicConfigBean
import cn.zentetra.vod.bean.CardBuyBean
import cn.zentetra.vod.bean.CommentBean
import cn.zentetra.vod.bean.CommentReportTypeDto
import cn.zentetra.vod.bean.CommunityGroupBean
import cn.zentetra.vod.bean.CustomerServiceBean
import cn.zentetra.vod.bean.DeviceLimitBean
import cn.zentetra.vod.bean.DeviceSysConfigBean
import cn.zentetra.vod.bean.Geetest3RegisterBean
import cn.zentetra.vod.bean.Geetest3VerifyRequest
import cn.zentetra.vod.bean.GeetestCheckBean
import cn.zentetra.vod.bean.GeetestInitBean
import cn.zentetra.vod.bean.GeetestVerifyBean
import cn.zentetra.vod.bean.GeoLocationPublicConfigBean
import cn.zentetra.vod.bean.GetScoreBean
import cn.zentetra.vod.bean.GrowthLogBean
import cn.zentetra.vod.bean.GrowthTaskBean
import cn.zentetra.vod.bean.GrowthTaskCompleteBean
import cn.zentetra.vod.bean.JPushClientConfigBean
import cn.zentetra.vod.bean.LoginData
import cn.zentetra.vod.bean.MarkMessagesReadBody
import cn.zentetra.vod.bean.MovieCommentPostData
import cn.zentetra.vod.bean.MoviePlayStartData
import cn.zentetra.vod.bean.NewFeedback
import cn.zentetra.vod.bean.OAuthBindStatusBean
import cn.zentetra.vod.bean.Page
import cn.zentetra.vod.bean.PageResult
import cn.zentetra.vod.bean.PersonProfileBean
import cn.zentetra.vod.bean.PlatformConfigBean
import cn.zentetra.vod.bean.PointsLogBean
import cn.zentetra.vod.bean.PurchaseMovieListBean
import cn.zentetra.vod.bean.PushRegisterDeviceBody
import cn.zentetra.vod.bean.PushSettingsData
import cn.zentetra.vod.bean.QRCheckStatusResp
import cn.zentetra.vod.bean.QRGenerateResp
import cn.zentetra.vod.bean.QRScanResp
import cn.zentetra.vod.bean.RankBoardBean
import cn.zentetra.vod.bean.RankBoardCategoryBean
import cn.zentetra.vod.bean.RankBoardDetailBean
import cn.zentetra.vod.bean.RequestMovieConfigBean
import cn.zentetra.vod.bean.SetBackgroundBean
import cn.zentetra.vod.bean.TaskBean
import cn.zentetra.vod.bean.TaskChestBean
import cn.zentetra.vod.bean.TencentCaptchaVerifyBean
import cn.zentetra.vod.bean.TencentCaptchaVerifyRequest
import cn.zentetra.vod.bean.TopicDetailGoData
import cn.zentetra.vod.bean.TopicFavoriteItemBean
import cn.zentetra.vod.bean.UMengClientConfigBean
import cn.zentetra.vod.bean.UcAvatarUploadBean
import cn.zentetra.vod.bean.UcInboxPageBean
import cn.zentetra.vod.bean.UcPayCreateOrderRespBean
import cn.zentetra.vod.bean.UcPayOrderListBean
import cn.zentetra.vod.bean.UcPayOrderStatusRespBean
import cn.zentetra.vod.bean.UcPayStorefrontBean
import cn.zentetra.vod.bean.UcPlayProgressItemBean
import cn.zentetra.vod.bean.UcSessionItemBean
import cn.zentetra.vod.bean.UcUnreadCountBean
import cn.zentetra.vod.bean.UcUserProfileBean
import cn.zentetra.vod.bean.UserBackgroundBean
import cn.zentetra.vod.bean.UserDeviceItemBean
import cn.zentetra.vod.bean.UserInfoBean
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.bean.WantSeeMyItem
import cn.zentetra.vod.bean.SendCodeData
import cn.zentetra.vod.netservice.dto.CommentReactionBody
import cn.zentetra.vod.netservice.dto.CommentReportBody
import cn.zentetra.vod.netservice.dto.MovieCommentCreateBody
import cn.zentetra.vod.netservice.dto.MovieFavoriteStatusData

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

import io.reactivex.Observable as ApiCall

/**
 * Retrofit turns this interface into a proxy, so nothing here has a body. Returning ApiCall only
 * works when an RxJava 2 call adapter is registered on the Retrofit instance. Kotlin default
 * argument values are filled in on the Kotlin caller's side before the proxy runs, so Java callers
 * must pass every argument.
 */
interface VodApi {
    /**
     * Retrofit drops a query parameter whose value is null. A call with no arguments therefore
     * sends only page=1&limit=20, and type, start_time and end_time appear only when set. Paging
     * here uses the key limit, not pageSize.
     */
    @GET("user-center/user/pay/coin-log")
    fun getPointsLog(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("type") type: Int? = null,
        @Query("start_time") startTime: String? = null,
        @Query("end_time") endTime: String? = null,
    ): ApiCall<BaseResult<PointsLogBean>>

    /**
     * The session list is a bare list inside BaseResult, with no page wrapper.
     */
    @GET("user-center/session/list")
    fun getSessionList(): ApiCall<BaseResult<List<UcSessionItemBean>>>

    @POST("user-center/session/kickout")
    fun kickoutSession(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiCall<BaseResult<Any?>>

    /**
     * Paging uses the pageSize key, and the result is a Page nested inside BaseResult.
     */
    @GET("content/movie/favorites")
    fun goFavorites(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiCall<BaseResult<Page<VodBean>>>

    @GET("discovery/rank-board-categories")
    fun getRankBoardCategories(): ApiCall<BaseResult<List<RankBoardCategoryBean>>>

    /**
     * Same endpoint as postMovieComment, but the body is a free-form map instead of
     * MovieCommentCreateBody. rid is inserted into the path, and both variants parse the reply
     * into MovieCommentPostData.
     */
    @POST("content/movie/{rid}/comments")
    fun postMovieCommentMap(
        @Path("rid") rid: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<MovieCommentPostData>>

    /**
     * A plain DELETE with no body; the comment id goes only into the path.
     */
    @DELETE("content/comment/{commentId}")
    fun deleteComment(@Path("commentId") commentId: Int): ApiCall<BaseResult<Any?>>

    @GET("user-center/user/feedback/types")
    fun getFeedbackTypes(): ApiCall<BaseResult<List<NewFeedback.FeedbackType>>>

    /**
     * Retrofit sends an empty request body for a POST that declares none, so this call carries no
     * payload.
     */
    @POST("user-center/session/logout-all")
    fun logoutAllSessions(): ApiCall<BaseResult<Any?>>

    /**
     * Paging for the chat history uses page and limit, defaulting to 1 and 20.
     */
    @GET("user-center/user/cs/chat/history")
    fun getCustomerServiceChatHistory(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiCall<BaseResult<CustomerServiceBean.ChatHistoryBean>>

    @POST("user-center/user/cs/chat/send")
    @FormUrlEncoded
    fun sendCustomerServiceMessage(
        @Field("content") content: String
    ): ApiCall<BaseResult<CustomerServiceBean.SendMessageResultBean>>

    @GET("user-center/user/cs/faqs")
    fun getCustomerServiceFaqs(): ApiCall<BaseResult<CustomerServiceBean.FaqListBean>>

    @GET("user-center/user/cs/chat/unread-count")
    fun getCustomerServiceUnreadCount(): ApiCall<BaseResult<CustomerServiceBean.UnreadCountBean>>

    @POST("user-center/user/cs/chat/mark-read")
    fun markCustomerServiceRead(): ApiCall<BaseResult<Any?>>

    @Multipart
    @POST("user-center/user/cs/chat/send-image")
    fun sendCustomerServiceImage(
        @Part file: MultipartBody.Part
    ): ApiCall<BaseResult<CustomerServiceBean.SendMessageResultBean>>

    /**
     * The body map allows null values; whether nulls reach the wire depends on the configured
     * converter.
     */
    @POST("user-center/user/daily-task/rating-log")
    fun postRatingLog(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>


    @GET("user-center/user/want-see/config")


    fun getWantSeeConfig(): ApiCall<BaseResult<List<RequestMovieConfigBean>>>

    /**
     * Nullable filters are omitted when null. For example, goMovieList(keyword = "a") requests
     * page=1&pageSize=20&keyword=a, with no category keys.
     */
    @GET("content/movie/list")
    fun goMovieList(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("keyword") keyword: String? = null,
        @Query("typeCategoryId") typeCategoryId: Int? = null,
        @Query("categoryId") categoryId: Int? = null
    ): ApiCall<BaseResult<Page<VodBean>>>

    /**
     * Binding and unbinding a social account (unbindOauth) both post free-form maps of non-null
     * values.
     */
    @POST("user-center/bind/oauth")
    fun bindOauth(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiCall<BaseResult<Any?>>


    @POST("user-center/device/unbind")
    fun unbindDevice(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiCall<BaseResult<Any?>>

    /**
     * The counterpart of applyAccountDeletion. The server decides whether a pending deletion
     * exists; the result carries no typed data.
     */
    @POST("user-center/user/account-deletion/cancel")
    fun cancelAccountDeletion(): ApiCall<BaseResult<Any?>>

    /**
     * The same MovieFavoriteStatusData type is reused for topics in getTopicFavoriteStatus.
     */
    @GET("content/movie/{id}/favorite")
    fun getMovieFavoriteStatus(
        @Path("id") id: Int
    ): ApiCall<BaseResult<MovieFavoriteStatusData>>

    /**
     * Same endpoint and keys as getPlayProgress, but paging values are strings. page = "1" and
     * page = 1 produce the identical query page=1, so the two calls differ only in what callers
     * pass.
     */
    @GET("user-center/user/play-progress")
    fun getPlayProgressPage(
        @Query("page") page: String,
        @Query("pageSize") pageSize: String
    ): ApiCall<BaseResult<Page<UcPlayProgressItemBean>>>

    @GET("user-center/user/play-progress")
    fun getPlayProgress(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): ApiCall<BaseResult<Page<UcPlayProgressItemBean>>>


    /**
     * Query keys come from the annotations, not the Kotlin names: actor is sent as keyword and
     * limit as pageSize. All four are non-null, so every request carries all four keys.
     */
    @GET("content/movie/list")
    fun searchMoviesByKeyword(
        @Query("typeCategoryId") type: Int,
        @Query("keyword") actor: String,
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
    ): ApiCall<BaseResult<Page<VodBean>>>

    @GET("service/jpush/client-config")
    fun getJPushClientConfig(): ApiCall<BaseResult<JPushClientConfigBean>>

    /**
     * Sends the chosen id as the form field bg_id. The ids come from the list returned by
     * getUserBackgrounds.
     */
    @FormUrlEncoded
    @POST("user-center/user/background/set")
    fun setUserBackground(@Field("bg_id") bgId: Int): ApiCall<BaseResult<SetBackgroundBean>>


    @GET("user-center/user/backgrounds")
    fun getUserBackgrounds(): ApiCall<BaseResult<UserBackgroundBean>>

    @POST("user-center/auth/logout")
    fun logout(): ApiCall<BaseResult<Any?>>

    /**
     * Registration returns LoginData, the same type the login endpoints return.
     */
    @POST("user-center/auth/register-by-password")
    fun registerByPassword(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiCall<BaseResult<LoginData>>

    @POST("user-center/bind/email")
    fun bindEmail(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiCall<BaseResult<Any?>>

    /**
     * getBindStatus reads this same path but parses the reply as BindStatusBean. updateUserProfile
     * posts to it.
     */
    @GET("user-center/user/profile")
    fun getUserProfile(): ApiCall<BaseResult<UcUserProfileBean>>

    @GET("user-center/user/invite/my-status")
    fun getInviteStatus(): ApiCall<BaseResult<Map<String, Any?>>>


    /**
     * With no arguments this requests type=total&page=1&limit=50.
     */
    @GET("user-center/user/invite/ranking")
    fun inviteRanking(
        @Query("type") type: String = "total",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
    ): ApiCall<BaseResult<Map<String, Any?>>>

    /**
     * bizType defaults to "vip", so listing other order kinds needs an explicit value.
     */
    @GET("user-center/user/pay/order/list")
    fun ucPayOrderList(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("bizType") bizType: String = "vip",
    ): ApiCall<BaseResult<UcPayOrderListBean>>

    @GET("user-center/user/pay/storefront")
    fun getPayStorefront(): ApiCall<BaseResult<UcPayStorefrontBean>>

    /**
     * Both the movie id and the score are strings. The id is substituted into the path and the
     * score is sent as a form field.
     */
    @FormUrlEncoded
    @POST("content/movie/{id}/rating")
    fun rateMovie(
        @Path("id") vodId: String,
        @Field("score") score: String
    ): ApiCall<BaseResult<GetScoreBean>>

    @POST("user-center/bind/mobile")
    fun bindMobile(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiCall<BaseResult<Any?>>

    /**
     * scene is always sent and clientType defaults to "native". userId is omitted when null, so a
     * call with only a scene sends two query keys.
     */
    @GET("service/captcha/app-geetest3/register")
    fun geetestInit(
        @Query("scene") scene: String,
        @Query("clientType") clientType: String = "native",
        @Query("userId") userId: String? = null,
    ): ApiCall<BaseResult<GeetestInitBean>>

    /**
     * Posts the three geetest values along with scene, session_key and client_type as form fields.
     * Unlike geetestInit, this uses snake_case keys, including client_type.
     */
    @FormUrlEncoded
    @POST("service/captcha/app-geetest3/verify")
    fun geetestVerify(
        @Field("scene") scene: String,
        @Field("geetest_challenge") challenge: String,
        @Field("geetest_validate") validate: String,
        @Field("geetest_seccode") seccode: String,
        @Field("session_key") sessionKey: String,
        @Field("client_type") clientType: String = "native",
    ): ApiCall<BaseResult<GeetestVerifyBean>>

    @GET("user-center/bind/oauth/status")
    fun getOAuthBindStatus(): ApiCall<BaseResult<OAuthBindStatusBean>>

    /**
     * Returns PageResult directly instead of BaseResult<Page>, so callers unwrap a different shape
     * than goMovieList. All five arguments are non-null, so each is always sent.
     */
    @GET("content/movie/list")
    fun listMoviesSorted(
        @Query("sort") sort: String,
        @Query("typeCategoryId") typeCategoryId: String,
        @Query("page") page: String,
        @Query("pageSize") pageSize: String,
        @Query("categoryId") categoryId: Int,
    ): ApiCall<PageResult<VodBean>>

    @GET("service/geo-location/public")
    fun getGeoLocationConfig(): ApiCall<BaseResult<GeoLocationPublicConfigBean>>

    /**
     * Only the id is sent. The state returned in QRCheckStatusResp is decided entirely by the
     * server.
     */
    @GET("user-center/qr-login/check-status")
    fun checkQrLoginStatus(
        @Query("id") id: String
    ): ApiCall<BaseResult<QRCheckStatusResp>>

    /**
     * code is required; remarks is left out of the form body when null.
     */
    @FormUrlEncoded
    @POST("user-center/user/account-deletion/apply")
    fun applyAccountDeletion(
        @Field("code") code: String,
        @Field("remarks") remarks: String? = null
    ): ApiCall<BaseResult<Any?>>

    @GET("platform/app/version-check")
    fun checkAppVersion(
        @Query("version") version: String,
        @Query("os") os: String
    ): ApiCall<BaseResult<AppUpdateBean>>

    /**
     * A GET whose three ticket and channel keys are each optional. With all three null, the
     * request has no query string at all.
     */
    @GET("user-center/user/account-deletion/code")
    fun sendAccountDeletionCode(
        @Query("geetest_ticket") geetestTicket: String? = null,
        @Query("verify_ticket") verifyTicket: String? = null,
        @Query("channel") channel: String? = null,
    ): ApiCall<BaseResult<Any?>>


    /**
     * All eight arguments are non-null and always sent. The Kotlin names size, type, offline and
     * session map to pageSize, typeCategoryId, includeOffline and searchSessionId.
     */
    @GET("content/search")
    fun searchMoviesFiltered(
        @Query("page") page: Int,
        @Query("pageSize") size: Int,
        @Query("keyword") keyword: String,
        @Query("typeCategoryId") type: Int,
        @Query("includeOffline") offline: Int,
        @Query("sort") sort: String,
        @Query("searchSessionId") session: String,
        @Query("matchMode") matchMode: String
    ): ApiCall<PageResult<VodBean>>

    /**
     * zlass is sent as categorySlug and by as sort.
     */
    @GET("content/movie/list")
    fun listMoviesByTypeSorted(
        @Query("typeCategoryId") type: Int,
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("categorySlug") zlass: String,
        @Query("sort") by: String
    ): ApiCall<PageResult<VodBean>>

    /**
     * The same path serves reading (GET, paged) and submitting (POST, see postFeedback).
     */
    @GET("user-center/user/feedback")
    fun getMyFeedback(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiCall<BaseResult<Page<NewFeedback.Item>>>

    @POST("user-center/user/feedback")
    fun postFeedback(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiCall<BaseResult<Map<String, Any?>>>

    /**
     * Defaults to report types for comments. Other targets need a different targetType value.
     */
    @GET("content/report/types")
    fun getCommentReportTypes(
        @Query("targetType") targetType: String = "comment"
    ): ApiCall<BaseResult<List<CommentReportTypeDto>>>

    @POST("user-center/user/daily-task/share-log")
    fun postDailyTaskShareLog(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiCall<BaseResult<Any?>>

    @GET("content/community-groups")
    fun getCommunityGroups(): ApiCall<BaseResult<List<CommunityGroupBean>>>

    @GET("content/ai/capabilities")
    fun getAiCapabilities(): ApiCall<BaseResult<AiCapabilities>>

    /**
     * AI conversations are listed as AiConversationPage rather than the generic Page type.
     */
    @GET("content/ai/conversations")
    fun getAiConversations(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): ApiCall<BaseResult<AiConversationPage>>

    @GET("content/ai/conversations/{id}")
    fun getAiConversation(
        @Path("id") id: String
    ): ApiCall<BaseResult<AiConversationBean>>


    @GET("content/ai/tasks/{id}")
    fun getAiTask(
        @Path("id") id: String
    ): ApiCall<BaseResult<AiTaskBean>>

    @POST("content/search/assist")
    fun searchAssist(
        @Body body: Map<String, String>
    ): ApiCall<BaseResult<AiTaskBean>>

    /**
     * Uses a typed body, MarkMessagesReadBody, instead of a map.
     */
    @POST("user-center/user/messages/read")
    fun markMessagesRead(
        @Body body: MarkMessagesReadBody
    ): ApiCall<BaseResult<Any?>>

    /**
     * Every filter is required here, including isRecommend, year and region. Each is always sent,
     * even when a caller passes an empty string.
     */
    @GET("content/movie/list")
    fun listMoviesRecommended(
        @Query("typeCategoryId") type: Int,
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("categorySlug") zlass: String,
        @Query("sort") by: String,
        @Query("isRecommend") isRecommend: Int,
        @Query("year") year: String,
        @Query("region") region: String
    ): ApiCall<PageResult<VodBean>>

    /**
     * typeCategoryId, page and pageSize are always sent. The six nullable filters appear only when
     * non-null. For example, passing only region = "x" adds region=x and nothing else.
     */
    @GET("content/movie/list")
    fun listMoviesFiltered(
        @Query("typeCategoryId") typeCategoryId: Int,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("categorySlug") categorySlug: String?,
        @Query("categoryId") categoryId: Int?,
        @Query("keyword") keyword: String?,
        @Query("region") region: String?,
        @Query("year") year: String?,
        @Query("sort") sort: String?
    ): ApiCall<BaseResult<Page<VodBean>>>

    @GET("user-center/bind/gate/check")
    fun checkBindGate(
        @Query("feature") feature: String
    ): ApiCall<BaseResult<BindGateCheckBean>>

    /**
     * Sends the keys type, limit and actor on the same path where most calls use typeCategoryId
     * and pageSize.
     */
    @GET("content/movie/list")
    fun listMoviesByActor(
        @Query("type") type: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("actor") actor: String
    ): ApiCall<PageResult<VodBean>>

    /**
     * This path lacks the user segment that most invite endpoints have; resolveInviteInstall
     * shares the same prefix.
     */
    @GET("user-center/invite/system-config")
    fun getInviteSystemConfig(): ApiCall<BaseResult<Map<String, @JvmSuppressWildcards Any?>>>

    @GET("user-center/user/invite/my-list")
    fun inviteMyList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiCall<BaseResult<Map<String, @JvmSuppressWildcards Any>>>


    @GET("user-center/user/invite/invitee-reward-config")
    fun getInviteeRewardConfig(): ApiCall<BaseResult<Map<String, Any?>>>

    @POST("user-center/user/daily-task/search-log")
    fun postDailyTaskSearchLog(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiCall<BaseResult<Any?>>

    @GET("user-center/user/invite/my-invite-flags")
    fun getInviteFlags(): ApiCall<BaseResult<Map<String, Any?>>>

    /**
     * The invite code goes as the form field invite_code, and the reply is an untyped map.
     */
    @POST("user-center/user/invite/bind-code")
    @FormUrlEncoded
    fun bindInviteCode(@Field("invite_code") inviteCode: String): ApiCall<BaseResult<Map<String, Any>>>

    @POST("user-center/invite/install/resolve")
    fun resolveInviteInstall(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiCall<BaseResult<Map<String, Any?>>>

    @GET("user-center/user/invite/my-code")
    fun getInviteMyCode(): ApiCall<BaseResult<Map<String, Any?>>>

    @GET("user-center/user/invite/share-info")
    fun getInviteShareInfo(): ApiCall<BaseResult<Map<String, Any?>>>

    @GET("user-center/user/invite/stats")
    fun getInviteStats(): ApiCall<BaseResult<Map<String, Any?>>>

    /**
     * A POST with no body; the matching regenerate-config call returns its settings as an untyped
     * map.
     */
    @POST("user-center/user/invite/regenerate-code")
    fun regenerateInviteCode(): ApiCall<BaseResult<Map<String, Any?>>>

    @GET("user-center/user/invite/regenerate-config")
    fun getInviteRegenerateConfig(): ApiCall<BaseResult<Map<String, Any?>>>


    /**
     * platform is required here, while getOauthSocialPlatforms defaults it to "android".
     */
    @GET("auth/pub/login/capabilities")
    fun getLoginCapabilities(
        @Query("platform") platform: String
    ): ApiCall<BaseResult<AuthLoginCapabilitiesBean>>

    @GET("auth/pub/login/setting")
    fun getLoginSetting(): ApiCall<BaseResult<Map<String, @JvmSuppressWildcards Any>>>

    @GET("auth/pub/oauth/social-platforms")
    fun getOauthSocialPlatforms(
        @Query("platform") platform: String = "android"
    ): ApiCall<BaseResult<List<AuthOauthSocialPlatformBean>>>

    /**
     * sid, nid and deviceId are dropped from the form body when null, so with all three null only
     * the path id identifies the purchase.
     */
    @FormUrlEncoded
    @POST("content/movie/{id}/buy-ppv")
    fun buyMoviePpvGo(
        @Path("id") vodId: String,
        @Field("sid") sid: String? = null,
        @Field("nid") nid: String? = null,
        @Field("deviceId") deviceId: String? = null
    ): ApiCall<BaseResult<Any?>>

    /**
     * Creating, messaging and renaming conversations all take string-only maps, which need no
     * wildcard suppression.
     */
    @POST("content/ai/conversations")
    fun createAiConversation(
        @Body body: Map<String, String>
    ): ApiCall<BaseResult<AiConversationBean>>

    @POST("content/ai/conversations/{id}/messages")
    fun sendAiMessage(
        @Path("id") id: String,
        @Body body: Map<String, String>
    ): ApiCall<BaseResult<AiConversationSendResult>>

    /**
     * Returns the messages as a bare list, with no paging keys.
     */
    @GET("content/ai/conversations/{id}/messages")
    fun getAiMessages(
        @Path("id") id: String
    ): ApiCall<BaseResult<List<AiConversationMessageBean>>>

    @DELETE("content/ai/conversations/{id}")
    fun deleteAiConversation(
        @Path("id") id: String
    ): ApiCall<BaseResult<Any?>>

    /**
     * The title change uses POST on a title sub-path, not PUT.
     */
    @POST("content/ai/conversations/{id}/title")
    fun updateAiConversationTitle(
        @Path("id") id: String,
        @Body body: Map<String, String>
    ): ApiCall<BaseResult<Any?>>

    @POST("user-center/auth/email-code-login")
    fun loginByEmailCode(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<LoginData>>

    @POST("user-center/auth/oauth/wechat/login")
    fun loginByWeChat(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiCall<BaseResult<LoginData>>

    /**
     * Shares its path with loginByMobilePassword. This variant posts a map through the body
     * converter, while the other posts form fields mobile and password.
     */
    @POST("user-center/auth/password-login")
    fun loginByPassword(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<LoginData>>

    @FormUrlEncoded
    @POST("user-center/auth/password-login")
    fun loginByMobilePassword(
        @Field("mobile") mobile: String,
        @Field("password") password: String
    ): ApiCall<BaseResult<LoginData>>

    /**
     * Both code senders return SendCodeData, while the binding code senders below return untyped
     * results.
     */
    @POST("user-center/auth/send-mobile-code")
    fun sendMobileCode(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<SendCodeData>>

    @POST("user-center/auth/send-email-code")
    fun sendEmailCode(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<SendCodeData>>

    @POST("user-center/auth/mobile-code-login")
    fun loginByMobileCode(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<LoginData>>

    @POST("user-center/auth/oneclick-login")
    fun loginOneClick(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<LoginData>>

    @POST("user-center/auth/oauth/qq/login")
    fun loginByQq(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiCall<BaseResult<LoginData>>

    /**
     * The scan step passes the id as a query key; confirm and cancel send it as the form field
     * qrcode_id.
     */
    @GET("user-center/qr-login/scan")
    fun scanQrLogin(@Query("id")id: String): ApiCall<BaseResult<QRScanResp>>

    @FormUrlEncoded
    @POST("user-center/qr-login/confirm")
    fun confirmQrLogin(@Field("qrcode_id") qrcodeId: String): ApiCall<BaseResult<Any?>>

    @FormUrlEncoded
    @POST("user-center/qr-login/cancel")
    fun cancelQrLogin(@Field("qrcode_id") qrcodeId: String): ApiCall<BaseResult<Any?>>

    @POST("user-center/auth/reset-password")
    fun resetPassword(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiCall<BaseResult<Any?>>

    /**
     * The current-mobile and current-email verify and send calls all accept maps with nullable
     * values and return untyped results.
     */
    @POST("user-center/bind/verify-current-mobile")
    fun verifyCurrentMobile(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    @POST("user-center/bind/send-bind-email-code")
    fun sendBindEmailCode(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>


    @POST("user-center/bind/verify-current-email")
    fun verifyCurrentEmail(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    @POST("user-center/bind/send-bind-mobile-code")
    fun sendBindMobileCode(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    @POST("user-center/bind/send-current-mobile-code")
    fun sendCurrentMobileCode(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    @POST("user-center/bind/send-current-email-code")
    fun sendCurrentEmailCode(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    /**
     * PUT sends the full PushSettingsData object and parses the saved settings back into the same
     * type.
     */
    @PUT("user-center/user/messages/push-settings")
    fun updatePushSettings(
        @Body body: PushSettingsData
    ): ApiCall<BaseResult<PushSettingsData>>

    @GET("user-center/user/messages/push-settings")
    fun getPushSettings(): ApiCall<BaseResult<PushSettingsData>>

    /**
     * With no arguments this requests category=all&platform=android&page=1&pageSize=20.
     */
    @GET("user-center/user/messages/inbox")
    fun ucMessagesInbox(
        @Query("category") category: String = "all",
        @Query("platform") platform: String = "android",
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiCall<BaseResult<UcInboxPageBean>>

    @GET("user-center/user/messages/unread-count")
    fun ucUnreadMessageCount(
        @Query("platform") platform: String = "android"
    ): ApiCall<BaseResult<UcUnreadCountBean>>

    /**
     * A typed body, PushRegisterDeviceBody, describes the device for push delivery.
     */
    @POST("user-center/push/register-device")
    fun registerPushDevice(
        @Body body: PushRegisterDeviceBody
    ): ApiCall<BaseResult<Any?>>

    @POST("user-center/device/rename")
    fun renameDevice(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    @GET("content/topic/favorites")
    fun getTopicFavorites(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): ApiCall<BaseResult<Page<TopicFavoriteItemBean>>>

    /**
     * The topic id is a Long, and the topic's items are paged 50 at a time by default.
     */
    @GET("content/topic/{id}/detail")
    fun goTopicDetail(
        @Path("id") topicId: Long,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 50
    ): ApiCall<BaseResult<TopicDetailGoData>>


    @GET("content/topic/{id}/favorite")
    fun getTopicFavoriteStatus(
        @Path("id") id: Int
    ): ApiCall<BaseResult<MovieFavoriteStatusData>>

    @POST("content/topic/{id}/favorite")
    fun goAddTopicFavorite(
        @Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap()
    ): ApiCall<BaseResult<Any?>>

    @DELETE("content/topic/{id}/favorite")
    fun deleteTopicFavorite(
        @Path("id") id: Int
    ): ApiCall<BaseResult<Any?>>

    @GET("discovery/rank-boards")
    fun getRankBoards(): ApiCall<BaseResult<List<RankBoardBean>>>

    /**
     * categoryId has no default, so callers must pass it explicitly. When it is null, the key is
     * dropped and only the board id in the path remains.
     */
    @GET("discovery/rank-boards/{id}")
    fun getRankBoardDetail(
        @Path("id") id: Long,
        @Query("categoryId") categoryId: Long?
    ): ApiCall<BaseResult<RankBoardDetailBean>>

    @GET("content/person/profile")
    fun getPersonProfile(
        @Query("id") personId: Int
    ): ApiCall<BaseResult<PersonProfileBean>>

    /**
     * platform defaults to "app". When refreshAt is non-null, it adds _t, so requests with
     * different values use different URLs. When refreshAt is null the key is omitted.
     */
    @GET("content/movie/detail")
    fun getVideoDetail(
        @Query("id") vod_id: Int,
        @Query("platform")platform: String = "app",
        @Query("_t")refreshAt: Long? = null
    ): ApiCall<BaseResult<VodBean>>

    /**
     * platform is nullable here. Passing null drops the key entirely, while the default sends
     * platform=app.
     */
    @GET("content/movie/detail")
    fun goMovieDetail(
        @Query("id") id: Int,
        @Query("platform") platform: String? = "app",
    ): ApiCall<BaseResult<VodBean>>

    /**
     * Same empty-map default as goAddTopicFavorite, so the POST always has a non-null body.
     */
    @POST("content/movie/{id}/favorite")
    fun goAddFavorite(
        @Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap()
    ): ApiCall<BaseResult<Any?>>

    @DELETE("content/movie/{id}/favorite")
    fun deleteMovieFavorite(
        @Path("id") id: Int
    ): ApiCall<BaseResult<Any?>>

    @GET("auth/pub/register/setting")
    fun getRegisterSetting(): ApiCall<BaseResult<AuthRegisterSettingBean>>

    /**
     * The ids string is sent as one URL-encoded query value, exactly as given.
     */
    @GET("content/movie/list")
    fun listMoviesByIds(
        @Query("ids") ids: String
    ): ApiCall<PageResult<VodBean>>

    /**
     * The reaction is a typed body; the comment id appears only in the path.
     */
    @POST("content/comment/{commentId}/reaction")
    fun reactToComment(
        @Path("commentId") commentId: Int,
        @Body body: CommentReactionBody
    ): ApiCall<BaseResult<Any?>>

    /**
     * All ten filters are required and always sent, so any unused filter still arrives as a key,
     * possibly with an empty value.
     */
    @GET("content/movie/list")
    fun listMoviesAdvanced(
        @Query("typeCategoryId") typeCategoryId: Int,
        @Query("categorySlug") categorySlug: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sort") sort: String,
        @Query("year") year: String,
        @Query("region") region: String,
        @Query("tagIds") tagIds: String,
        @Query("lang") lang: String,
        @Query("accessType") accessType: String
    ): ApiCall<PageResult<VodBean>>

    @POST("content/movie/{rid}/comments")
    fun postMovieComment(
        @Path("rid") rid: Int,
        @Body body: MovieCommentCreateBody
    ): ApiCall<BaseResult<MovieCommentPostData>>

    /**
     * sort defaults to "latest"; the Kotlin name limit is sent as pageSize.
     */
    @GET("content/movie/{rid}/comments")
    fun getCommentList(
        @Path("rid") rid: Int,
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("sort") sort: String = "latest"
    ): ApiCall<BaseResult<Page<CommentBean>>>

    /**
     * Uses the keys type, limit and area rather than typeCategoryId and pageSize.
     */
    @GET("content/movie/list")
    fun listMoviesByType(
        @Query("type") type: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("area") area: String
    ): ApiCall<PageResult<VodBean>>

    @GET("content/movie/list")
    fun listMoviesByCategory(
        @Query("typeCategoryId") typeCategoryId: Int,
        @Query("categoryId") categoryId: Int,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sort") sort: String
    ): ApiCall<PageResult<VodBean>>

    /**
     * Here typeCategoryId is passed as a String, while most other calls pass it as an Int.
     */
    @GET("content/movie/list")
    fun searchMoviesByKeywordType(
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("keyword") wd: String,
        @Query("typeCategoryId") type: String
    ): ApiCall<PageResult<VodBean>>

    @GET("content/search")
    fun searchMovies(
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("keyword") wd: String,
        @Query("includeOffline") includeOffline: Int,
        @Query("sort") sort: String,
        @Query("matchMode") matchMode: String
    ): ApiCall<PageResult<VodBean>>

    /**
     * id and type are always sent; nid, sid and deviceId are added only when non-null.
     */
    @GET("content/movie/check-try-see")
    fun checkVodTrySee(
        @Query("id") vodId: String,
        @Query("type") type: String,
        @Query("nid")  nid: String? = null,
        @Query("sid")  sid: String? = null,
        @Query("deviceId") deviceId: String? = null
    ): ApiCall<BaseResult<CheckVodTrySeeBean>>

    /**
     * The exchange parameters travel in a map with nullable values; the result is untyped.
     */
    @POST("user-center/user/pay/coin-exchange")
    fun userPayCoinExchange(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    /**
     * Three different captcha-requirement checks exist: this app-geetest path, app-check_required
     * and getCaptchaCheckRequired, each with its own result type.
     */
    @GET("service/captcha/app-geetest/check_required")
    fun checkGeetestRequired(
        @Query("scene") scene: String
    ): ApiCall<BaseResult<GeetestCheckBean>>

    @GET("service/captcha/app-config")
    fun getAppCaptchaConfig(
        @Query("scene") scene: String
    ): ApiCall<BaseResult<CaptchaConfigBean>>


    @GET("service/captcha/app-check_required")
    fun getCaptchaCheckRequired(
        @Query("scene") scene: String
    ): ApiCall<BaseResult<CaptchaCheckRequiredBean>>

    @POST("service/captcha/app-tencent/verify")
    fun verifyTencentCaptcha(
        @Body request: TencentCaptchaVerifyRequest
    ): ApiCall<BaseResult<TencentCaptchaVerifyBean>>

    /**
     * Uses the geetest3 path without the app- prefix that geetestInit uses, and it takes no scene.
     */
    @GET("service/captcha/geetest3/register")
    fun geetest3Register(
        @Query("clientType") clientType: String = "native",
        @Query("userId") userId: String? = null
    ): ApiCall<BaseResult<Geetest3RegisterBean>>

    /**
     * The result type is BaseResult<Any> with a non-null type argument, unlike the Any? used
     * elsewhere.
     */
    @POST("service/captcha/geetest3/verify")
    fun verifyGeetest3(@Body request: Geetest3VerifyRequest): ApiCall<BaseResult<Any>>

    /**
     * A POST with no body under the base/ prefix, which returns the captcha data in
     * BuiltinCaptchaBean.
     */
    @POST("base/captcha")
    fun getBuiltinCaptcha(): ApiCall<BaseResult<BuiltinCaptchaBean>>

    @GET("service/captcha/public-config")
    fun getCaptchaPublicConfig(): ApiCall<BaseResult<CaptchaPublicConfigBean>>

    /**
     * Reads the profile path but deserialises it as BindStatusBean, so it sees only the fields
     * that type declares.
     */
    @GET("user-center/user/profile")
    fun getBindStatus(): ApiCall<BaseResult<BindStatusBean>>

    @GET("user-center/device/list")
    fun getDeviceList(): ApiCall<BaseResult<List<UserDeviceItemBean>>>

    @GET("user-center/device/limit")
    fun getDeviceLimit(): ApiCall<BaseResult<DeviceLimitBean>>

    @GET("user-center/device/setting")
    fun getDeviceSettings(): ApiCall<BaseResult<DeviceSysConfigBean>>

    /**
     * The same unnamed multipart part form as sendCustomerServiceImage.
     */
    @Multipart
    @POST("user-center/user/avatar/upload")
    fun uploadAvatar(@Part file: MultipartBody.Part): ApiCall<BaseResult<UcAvatarUploadBean>>

    @GET("user-center/user/task-chests")
    fun getTaskChests(): ApiCall<BaseResult<TaskChestBean>>

    @GET("user-center/user/daily-tasks")
    fun getDailyTasks(): ApiCall<BaseResult<TaskBean>>

    /**
     * Same paging and optional filter keys as getPointsLog, applied to the growth log.
     */
    @GET("user-center/user/growth-log")
    fun getGrowthLog(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("type") type: Int? = null,
        @Query("start_time") startTime: String? = null,
        @Query("end_time") endTime: String? = null,
    ): ApiCall<BaseResult<GrowthLogBean>>

    /**
     * Returns UserInfoBean, unlike getUserProfile, which returns UcUserProfileBean.
     */
    @GET("user-center/token/verify")
    fun verifyToken(): ApiCall<BaseResult<UserInfoBean>>

    /**
     * Claiming a chest and claiming a growth task both reply with GrowthTaskCompleteBean, keyed by
     * chest_id or task_id.
     */
    @FormUrlEncoded
    @POST("user-center/user/task-chests/claim")
    fun claimTaskChest(
        @Field("chest_id") chestId: Int
    ): ApiCall<BaseResult<GrowthTaskCompleteBean>>

    @GET("user-center/user/growth-tasks")
    fun getGrowthTasks(): ApiCall<BaseResult<GrowthTaskBean>>

    @FormUrlEncoded
    @POST("user-center/user/growth-tasks/claim")
    fun claimGrowthTask(
        @Field("task_id") taskId: Int
    ): ApiCall<BaseResult<GrowthTaskCompleteBean>>

    /**
     * clientBase is required and next defaults to "/". The sibling QQ, WeChat app and WeChat PC
     * start calls follow the same pattern, and only QQ adds platform.
     */
    @GET("user-center/auth/oauth/wechat-mp/start")
    fun getWeChatMPOAuthStart(
        @Query("clientBase") clientBase: String,
        @Query("next") next: String = "/"
    ): ApiCall<BaseResult<Map<String, Any>>>


    @GET("user-center/auth/oauth/qq/start")
    fun getQQOAuthStart(
        @Query("clientBase") clientBase: String,
        @Query("next") next: String = "/",
        @Query("platform") platform: String = "android"
    ): ApiCall<BaseResult<Map<String, Any>>>

    @GET("user-center/auth/oauth/wechat-app/start")
    fun getWeChatAppOAuthStart(
        @Query("clientBase") clientBase: String,
        @Query("next") next: String = "/"
    ): ApiCall<BaseResult<Map<String, Any>>>

    @GET("user-center/auth/oauth/wechat-pc/start")
    fun getWeChatPCOAuthStart(
        @Query("clientBase") clientBase: String,
        @Query("next") next: String = "/"
    ): ApiCall<BaseResult<Map<String, Any>>>

    @GET("user-center/auth/oauth/wechat-app/setting")
    fun getWeChatAppSetting(): ApiCall<BaseResult<Map<String, Any>>>

    /**
     * Unlike most slug-based list calls, this one returns BaseResult<Page> instead of PageResult.
     */
    @GET("content/movie/list")
    fun listMoviesBySlug(
        @Query("typeCategoryId") type: Int,
        @Query("categorySlug") zlass: String,
        @Query("page") page: Int,
        @Query("pageSize") limit: Int
    ): ApiCall<BaseResult<Page<VodBean>>>

    /**
     * Uses the keys type, limit and year.
     */
    @GET("content/movie/list")
    fun listMoviesByYear(
        @Query("type") type: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("year") year: String
    ): ApiCall<PageResult<VodBean>>

    /**
     * Purchases are paged with page and limit, defaulting to 1 and 20.
     */
    @GET("user-center/user/purchase-movies")
    fun getPurchaseMovies(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiCall<BaseResult<PurchaseMovieListBean>>

    @GET("user-center/user/account-deletion/status")
    fun getAccountDeletionStatus(): ApiCall<BaseResult<AccountDeletionStatusBean>>

    /**
     * Returns LoginData like the login calls, so callers can process a refreshed session the same
     * way as a new login.
     */
    @POST("user-center/auth/refresh-token")
    fun refreshToken(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<LoginData>>


    @POST("user-center/user/pay/card-key/redeem")
    fun redeemCardKey(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<CardBuyBean>>

    @GET("service/umeng/client-config")
    fun getUMengClientConfig(): ApiCall<BaseResult<UMengClientConfigBean>>

    /**
     * type is always sent; device_name and platform are added only when non-null.
     */
    @GET("user-center/qr-login/generate")
    fun qrGenerate(
        @Query("type") type: Int,
        @Query("device_name") deviceName: String? = null,
        @Query("platform") platform: String? = null
    ): ApiCall<BaseResult<QRGenerateResp>>

    /**
     * The order parameters go in a map of non-null values. The returned order number is then
     * passed to getPayOrderStatus as orderNo.
     */
    @POST("user-center/user/pay/order/create")
    fun createPayOrder(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiCall<BaseResult<UcPayCreateOrderRespBean>>

    @GET("user-center/user/pay/order/status")
    fun getPayOrderStatus(
        @Query("orderNo") orderNo: String
    ): ApiCall<BaseResult<UcPayOrderStatusRespBean>>

    @POST("user-center/user/want-see")
    fun postWantSee(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Map<String, @JvmSuppressWildcards Any?>>>

    /**
     * pageSize defaults to 50 here, larger than the usual 20.
     */
    @GET("user-center/user/want-see")
    fun getMyWantSee(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 50
    ): ApiCall<BaseResult<Page<WantSeeMyItem>>>

    // DELETE with a request body needs @HTTP, plain @DELETE cannot carry a body
    @HTTP(method = "DELETE", path = "user-center/user/play-progress", hasBody = true)
    fun deletePlayProgress(
        @retrofit2.http.Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    /**
     * Password change and profile update both post maps with nullable values and return untyped
     * results.
     */
    @POST("user-center/user/change-password")
    fun changePassword(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    /**
     * Posts to the same path that getUserProfile reads.
     */
    @POST("user-center/user/profile")
    fun updateUserProfile(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    @GET("content/movie/list")
    fun listMoviesByTypeSlug(
        @Query("typeCategoryId") type: Int,
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("categorySlug") zlass: String
    ): ApiCall<PageResult<VodBean>>

    /**
     * Content ids are Long here but Int in most other movie calls. Start and progress reports
     * share the same id path shape.
     */
    @POST("content/movie/{id}/play/start")
    fun startMoviePlay(
        @Path("id") contentId: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<MoviePlayStartData>>

    @POST("content/movie/{id}/play/progress")
    fun reportMoviePlayProgress(
        @Path("id") contentId: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    /**
     * Sends the same query keys as listMoviesSorted. Retrofit orders query parameters by
     * declaration, so only the key order differs.
     */
    @GET("content/movie/list")
    fun listMoviesSortedByCategory(
        @Query("typeCategoryId") typeCategoryId: String,
        @Query("page") page: String,
        @Query("pageSize") pageSize: String,
        @Query("sort") sort: String,
        @Query("categoryId") categoryId: Int
    ): ApiCall<PageResult<VodBean>>

    @GET("platform/config")
    fun getPlatformConfig(
        @Query("platform") platform: String,
        @Query("scene") scene: String
    ): ApiCall<BaseResult<PlatformConfigBean>>

    /**
     * Same as searchMoviesFiltered but without typeCategoryId; all seven arguments are always
     * sent.
     */
    @GET("content/search")
    fun searchMoviesWithSession(
        @Query("page") page: Int,
        @Query("pageSize") size: Int,
        @Query("keyword") keyword: String,
        @Query("includeOffline") offline: Int,
        @Query("sort") sort: String,
        @Query("searchSessionId") session: String,
        @Query("matchMode") matchMode: String
    ): ApiCall<PageResult<VodBean>>

    /**
     * Same keys as searchMovies plus typeCategoryId, and no searchSessionId.
     */
    @GET("content/search")
    fun searchMoviesByType(
        @Query("page") page: Int,
        @Query("pageSize") limit: Int,
        @Query("keyword") wd: String,
        @Query("typeCategoryId") type: Int,
        @Query("includeOffline") includeOffline: Int,
        @Query("sort") sort: String,
        @Query("matchMode") matchMode: String
    ): ApiCall<PageResult<VodBean>>

    @POST("user-center/bind/oauth/unbind")
    fun unbindOauth(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiCall<BaseResult<Any?>>

    /**
     * keyword is required. Passing null for platform drops it, while the default sends
     * platform=app.
     */
    @GET("content/search")
    fun goSearch(
        @Query("keyword") keyword: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("platform") platform: String? = "app"
    ): ApiCall<BaseResult<Page<VodBean>>>

    @POST("content/search/feedback")
    fun postSearchFeedback(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiCall<BaseResult<Any?>>

    /**
     * clientType defaults to "app", not the "native" used by the captcha calls.
     */
    @GET("auth/pub/term/list")
    fun getAuthTermList(
        @Query("clientType") clientType: String = "app"
    ): ApiCall<BaseResult<List<AuthTermBean>>>

    /**
     * The report reason travels in the typed CommentReportBody; the comment id appears only in the
     * path.
     */
    @POST("content/comment/{commentId}/report")
    fun reportComment(
        @Path("commentId") commentId: Int,
        @Body body: CommentReportBody
    ): ApiCall<BaseResult<Any?>>

    /**
     * A POST with no body; the ticket comes back in an untyped map.
     */
    @POST("user-center/user/invite/web-session-ticket")
    fun getInviteWebSessionTicket(): ApiCall<BaseResult<Map<String, Any?>>>

    /**
     * The keyword is sent as a form field; results reuse FaqListBean from getCustomerServiceFaqs.
     */
    @FormUrlEncoded
    @POST("user-center/user/cs/faqs/search")
    fun searchCustomerServiceFaqs(
        @Field("keyword") keyword: String
    ): ApiCall<BaseResult<CustomerServiceBean.FaqListBean>>

    /**
     * Same endpoint as getVideoDetail plus a required sourceId. Its _t behaves the same way:
     * omitted when null.
     */
    @GET("content/movie/detail")
    fun getVideoDetailForSource(
        @Query("id") vod_id: Int,
        @Query("platform") platform: String = "app",
        @Query("sourceId") sourceId: Int,
        @Query("_t") refreshAt: Long? = null
    ): ApiCall<BaseResult<VodBean>>


}
