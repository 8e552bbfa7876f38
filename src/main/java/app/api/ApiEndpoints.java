/*
 * Holds the server paths the client calls, as string constants meant to be joined onto ApiConfig's
 * base URL, which ends in a slash. Many paths appear twice, with and without a leading slash.
 * ApiConfig.resolveUrl drops one leading slash, so "/content/search" and "content/search" both
 * become base + "content/search". Joined directly onto getBaseUrl(), the slashed form would give a
 * double slash instead. Segments in braces such as {id}, {roomId} or {roomCode} are left untouched
 * by resolveUrl and must be filled in before a request is sent. Suffixes like _ALT do not
 * consistently mark either spelling.
 */
package app.api;

/**
 * API路径配置文件
 * 统一管理API端点路径
 * 说明：这些路径是服务端的相对路径，实际URL请使用 {@link ApiConfig#getBaseUrl()} 拼接
 */
public final class ApiEndpoints {

    // ==================== 认证相关 ====================
    /**
     * 密码登录
     */
    public static final String PASSWORD_LOGIN = "/user-center/auth/password-login";
    
    /**
     * 邮箱验证码登录
     */
    public static final String EMAIL_CODE_LOGIN = "/user-center/auth/email-code-login";
    
    /**
     * 退出登录
     */
    public static final String LOGOUT = "/user-center/auth/logout";
    
    /**
     * 一键登录
     */
    public static final String ONECLICK_LOGIN = "/user-center/auth/oneclick-login";
    
    /**
     * 手机号验证码登录
     */
    public static final String MOBILE_CODE_LOGIN = "/user-center/auth/mobile-code-login";
    
    /**
     * 获取登录能力（检测支持的登录方式）
     */
    public static final String LOGIN_CAPABILITIES = "/auth/pub/login/capabilities";
   /**
    * Same path as LOGIN_CAPABILITIES without the leading slash. It sits under auth/pub rather than
    * user-center.
    */
   public static final String LOGIN_CAPABILITIES_ALT = "auth/pub/login/capabilities";
    
    /**
     * 发送手机验证码
     */
    public static final String SEND_MOBILE_CODE = "/user-center/auth/send-mobile-code";
    
    /**
     * 发送邮箱验证码
     */
    public static final String SEND_EMAIL_CODE = "/user-center/auth/send-email-code";
    
    /**
     * 密码注册
     */
    public static final String REGISTER_BY_PASSWORD = "/user-center/auth/register-by-password";
    
    /**
     * 重置密码
     */
    public static final String RESET_PASSWORD = "/user-center/auth/reset-password";
    
    /**
     * 刷新访问令牌
     */
    public static final String REFRESH_TOKEN = "/user-center/auth/refresh-token";
    
    /**
     * 验证令牌
     */
    public static final String TOKEN_VERIFY = "/user-center/token/verify";
    
    // ==================== 内容相关 ====================

    /**
     * 获取分类列表
     */
    public static final String CATEGORY_LIST = "/content/category/list";
     /**
      * Unslashed twin of CATEGORY_LIST. Through resolveUrl both resolve to the same address.
      */
     public static final String CATEGORY_LIST_ALT = "content/category/list";

    /**
     * 获取影视列表
     */
    public static final String MOVIE_LIST = "/content/movie/list";
    
    /**
     * 获取影视详情
     */
    public static final String MOVIE_DETAIL = "/content/movie/detail";
    
    /**
     * 搜索影视
     */
    public static final String SEARCH = "/content/search";

    /**
     * 举报类型列表
     */
    public static final String REPORT_TYPES = "/content/report/types";
    
    /**
     * 评论相关
     */
    public static final String COMMENT = "/content/comment";
    /**
     * The {id} segment has to be replaced with a comment id, because resolveUrl passes braces
     * through unchanged.
     */
    public static final String COMMENT_DETAIL = "content/comment/{id}";
    /**
     * 专题列表
     */
    public static final String TOPIC_LIST = "content/topic/list";

    /**
     * 专题详情
     */
    public static final String TOPIC_DETAIL = "content/topic/{id}/detail";

    /**
     * 专题收藏/取消收藏
     */
    public static final String TOPIC_FAVORITES = "content/topic/favorites";

    /**
     * 影片相关 API
     */
    public static final String MOVIE_BASE = "/content/movie/";
    /**
     * MOVIE_BASE ends in "/", so appending an id to it directly yields "/content/movie/<id>". This
     * variant has no trailing slash and needs a "/" inserted before the id.
     */
    public static final String MOVIE_BASE_ALT = "/content/movie";
    /**
     * Relative to the base, this is the same as MOVIE_BASE_ALT once resolveUrl strips the slash.
     */
    public static final String MOVIE_BASE_ALT2 = "content/movie";
    public static final String MOVIE_FAVORITES = "/content/movie/favorites";
    public static final String MOVIE_FAVORITES_ALT = "content/movie/favorites";
    /**
     * The movie id goes between "movie/" and "/play/start" in place of {id}.
     */
    public static final String MOVIE_PLAY_START = "content/movie/{id}/play/start";
    /**
     * Shares the {id} substitution rule with MOVIE_PLAY_START and MOVIE_RATING.
     */
    public static final String MOVIE_BUY_PPV = "content/movie/{id}/buy-ppv";
    public static final String MOVIE_RATING = "content/movie/{id}/rating";
    /**
     * Unlike its neighbours, this path has no {id} segment, so the movie is not identified in the
     * path itself.
     */
    public static final String MOVIE_CHECK_TRY_SEE = "content/movie/check-try-see";
    public static final String COMMENT_ALT = "content/comment";
    /**
     * Identical text to COMMENT, while COMMENT_ALT is the unslashed spelling; all three resolve to
     * one address.
     */
    public static final String COMMENT_ALT2 = "/content/comment";

    /**
     * 用户想看列表
     */
    public static final String WANT_SEE = "/user-center/user/want-see";
    /**
     * Unslashed spelling of WANT_SEE.
     */
    public static final String WANT_SEE_ALT = "user-center/user/want-see";
    /**
     * Deprecated but holds exactly the text of WANT_SEE, so moving callers to WANT_SEE changes no
     * URL.
     */
    @Deprecated
    public static final String WANT_SEE_LEGACY = "/user-center/user/want-see";
    /**
     * Nested under the want-see path itself, so renaming WANT_SEE on the server would affect both
     * constants.
     */
    public static final String WANT_SEE_CONFIG = "/user-center/user/want-see/config";
    public static final String WANT_SEE_CONFIG_ALT = "user-center/user/want-see/config";
    @Deprecated
    public static final String WANT_SEE_CONFIG_LEGACY = "/user-center/user/want-see/config";
    /**
     * Both spellings resolve to base + "user-center/user/purchase-movies".
     */
    public static final String PURCHASE_MOVIES = "/user-center/user/purchase-movies";
    public static final String PURCHASE_MOVIES_ALT = "user-center/user/purchase-movies";
    public static final String PAY_STOREFRONT = "/user-center/user/pay/storefront";
    public static final String PAY_STOREFRONT_ALT = "user-center/user/pay/storefront";
    /**
     * The create, status and list paths share the pay/order prefix and differ only in the last
     * segment.
     */
    public static final String ORDER_CREATE = "/user-center/user/pay/order/create";
    public static final String ORDER_CREATE_ALT = "user-center/user/pay/order/create";
    public static final String ORDER_STATUS = "/user-center/user/pay/order/status";
    public static final String ORDER_STATUS_ALT = "user-center/user/pay/order/status";
    public static final String ORDER_LIST = "/user-center/user/pay/order/list";
    public static final String ORDER_LIST_ALT = "user-center/user/pay/order/list";
    /**
     * Lives under pay, like the order paths, not directly under user.
     */
    public static final String COIN_LOG = "/user-center/user/pay/coin-log";
    public static final String COIN_LOG_ALT = "user-center/user/pay/coin-log";
    public static final String BACKGROUNDS = "/user-center/user/backgrounds";
    public static final String BACKGROUNDS_ALT = "user-center/user/backgrounds";
    /**
     * Uses the singular "background", whereas BACKGROUNDS is plural. The text must match the
     * server exactly.
     */
    public static final String BACKGROUND_SET = "/user-center/user/background/set";
    public static final String BACKGROUND_SET_ALT = "user-center/user/background/set";
    /**
     * 社群、人物与弹幕
     */
    public static final String COMMUNITY_GROUPS = "content/community-groups";
    /**
     * Kept under content rather than user-center, unlike the profile paths below.
     */
    public static final String PERSON_PROFILE = "content/person/profile";
    public static final String DANMAKU_LIST = "content/danmaku/list";
    public static final String DANMAKU_SEND = "content/danmaku/send";
    public static final String DANMAKU_SETTING = "content/danmaku/setting";
    /**
     * Like, withdraw and report each need the danmaku id substituted for {id}.
     */
    public static final String DANMAKU_LIKE = "content/danmaku/{id}/like";
    public static final String DANMAKU_WITHDRAW = "content/danmaku/{id}/withdraw";
    public static final String DANMAKU_REPORT = "content/danmaku/{id}/report";
    /**
     * Has no id segment and no slashed twin in this group.
     */
    public static final String DANMAKU_EXTERNAL = "content/danmaku/external";

    /**
     * 用户中心 - 个人资料
     */
    public static final String PROFILE = "/user-center/user/profile";
    /**
     * Same text as PROFILE.
     */
    public static final String PROFILE_ALT2 = "/user-center/user/profile";
    /**
     * PROFILE_ALT and PROFILE_ALT3 are identical unslashed forms. Through resolveUrl, all four
     * profile constants reach one address.
     */
    public static final String PROFILE_ALT = "user-center/user/profile";
    public static final String PROFILE_ALT3 = "user-center/user/profile";
    /**
     * Here the base name is unslashed and _ALT carries the slash, the reverse of the pattern used
     * by PROFILE.
     */
    public static final String AVATAR_UPLOAD = "user-center/user/avatar/upload";
    public static final String AVATAR_UPLOAD_ALT = "/user-center/user/avatar/upload";
    /**
     * Follows the same reversed pattern as AVATAR_UPLOAD, while GROWTH_TASK_CLAIM below reverts to
     * the slashed base name.
     */
    public static final String GROWTH_TASKS = "user-center/user/growth-tasks";
    public static final String GROWTH_TASKS_ALT = "/user-center/user/growth-tasks";
    public static final String GROWTH_TASK_CLAIM = "/user-center/user/growth-tasks/claim";
    public static final String GROWTH_TASK_CLAIM_ALT = "user-center/user/growth-tasks/claim";
    /**
     * Unslashed base name, slashed _ALT.
     */
    public static final String GROWTH_LOG = "user-center/user/growth-log";
    public static final String GROWTH_LOG_ALT = "/user-center/user/growth-log";
    public static final String WEEKLY_SIGN_INFO = "/user-center/user/weekly-sign/info";
    public static final String WEEKLY_SIGN_INFO_ALT = "user-center/user/weekly-sign/info";
    /**
     * Unslashed base name, slashed _ALT, while WEEKLY_SIGN_INFO above is slashed.
     */
    public static final String WEEKLY_SIGN = "user-center/user/weekly-sign/sign";
    public static final String WEEKLY_SIGN_ALT = "/user-center/user/weekly-sign/sign";
    /**
     * Same spelling pattern as WEEKLY_SIGN.
     */
    public static final String WEEKLY_SIGN_CLAIM = "user-center/user/weekly-sign/claim";
    public static final String WEEKLY_SIGN_CLAIM_ALT = "/user-center/user/weekly-sign/claim";
    public static final String TASK_CHESTS = "/user-center/user/task-chests";
    public static final String TASK_CHESTS_ALT = "user-center/user/task-chests";
    public static final String TASK_CHEST_CLAIM = "/user-center/user/task-chests/claim";
    public static final String TASK_CHEST_CLAIM_ALT = "user-center/user/task-chests/claim";
    public static final String DAILY_TASKS = "/user-center/user/daily-tasks";
    public static final String DAILY_TASKS_ALT = "user-center/user/daily-tasks";
    /**
     * Uses the singular "daily-task" segment, unlike DAILY_TASKS. The share, rating and search
     * logs all share this segment.
     */
    public static final String DAILY_TASK_SHARE_LOG = "/user-center/user/daily-task/share-log";
    public static final String DAILY_TASK_SHARE_LOG_ALT = "user-center/user/daily-task/share-log";
    public static final String DAILY_TASK_RATING_LOG = "/user-center/user/daily-task/rating-log";
    public static final String DAILY_TASK_RATING_LOG_ALT = "user-center/user/daily-task/rating-log";
    public static final String DAILY_TASK_SEARCH_LOG = "/user-center/user/daily-task/search-log";
    public static final String DAILY_TASK_SEARCH_LOG_ALT = "user-center/user/daily-task/search-log";
    /**
     * Under pay, alongside COIN_LOG.
     */
    public static final String COIN_EXCHANGE = "/user-center/user/pay/coin-exchange";
    public static final String COIN_EXCHANGE_ALT = "user-center/user/pay/coin-exchange";
    public static final String CS_FAQS = "/user-center/user/cs/faqs";
    public static final String CS_FAQS_ALT = "user-center/user/cs/faqs";
    /**
     * Extends CS_FAQS with "/search".
     */
    public static final String CS_FAQS_SEARCH = "/user-center/user/cs/faqs/search";
    public static final String CS_FAQS_SEARCH_ALT = "user-center/user/cs/faqs/search";
    
    // ==================== 客服系统相关 ====================

    /**
     * 客服系统相关 API
     */
    public static final String CS_CHAT_SEND = "/user-center/user/cs/chat/send";
    /**
     * Both spellings resolve to base + "user-center/user/cs/chat/send".
     */
    public static final String CS_CHAT_SEND_ALT = "user-center/user/cs/chat/send";
    public static final String CS_CHAT_UNREAD_COUNT = "/user-center/user/cs/chat/unread-count";
    public static final String CS_CHAT_UNREAD_COUNT_ALT = "user-center/user/cs/chat/unread-count";

    /**
     * 跳过规则相关 API
     */
    public static final String SKIP_RULE = "/user-center/user/skip-rule/rule";
    /**
     * The last segment "rule" repeats inside skip-rule; the other skip-rule paths replace it with
     * their own action.
     */
    public static final String SKIP_RULE_ALT = "user-center/user/skip-rule/rule";
    public static final String SKIP_RULE_SUBMIT = "/user-center/user/skip-rule/submit";
    public static final String SKIP_RULE_SUBMIT_ALT = "user-center/user/skip-rule/submit";
    /**
     * The final segment is "my", not "mine".
     */
    public static final String SKIP_RULE_MINE = "/user-center/user/skip-rule/my";
    public static final String SKIP_RULE_MINE_ALT = "user-center/user/skip-rule/my";
    public static final String SKIP_RULE_PENDING = "/user-center/user/skip-rule/pending";
    public static final String SKIP_RULE_PENDING_ALT = "user-center/user/skip-rule/pending";
    public static final String SKIP_RULE_HAS = "/user-center/user/skip-rule/has";
    public static final String SKIP_RULE_HAS_ALT = "user-center/user/skip-rule/has";
    public static final String SKIP_RULE_CANCEL = "/user-center/user/skip-rule/cancel";
    public static final String SKIP_RULE_CANCEL_ALT = "user-center/user/skip-rule/cancel";
    /**
     * Belongs to the cs/chat path family even though it is grouped with the skip-rule constants.
     */
    public static final String CS_CHAT_SEND_IMAGE = "/user-center/user/cs/chat/send-image";
    public static final String CS_CHAT_SEND_IMAGE_ALT = "user-center/user/cs/chat/send-image";
    public static final String CS_CHAT_HISTORY = "/user-center/user/cs/chat/history";
    public static final String CS_CHAT_HISTORY_ALT = "user-center/user/cs/chat/history";
    public static final String CS_CHAT_MARK_READ = "/user-center/user/cs/chat/mark-read";
    public static final String CS_CHAT_MARK_READ_ALT = "user-center/user/cs/chat/mark-read";

    /**
     * 设备与会话管理
     */
    public static final String DEVICE_RENAME = "user-center/device/rename";
    public static final String DEVICE_LIMIT = "user-center/device/limit";
    public static final String DEVICE_UNBIND = "user-center/device/unbind";
    public static final String SESSION_LIST = "user-center/session/list";
    /**
     * Unslashed twin of LOGOUT.
     */
    public static final String LOGOUT_ALT = "user-center/auth/logout";
    public static final String SESSION_LOGOUT_ALL = "user-center/session/logout-all";
    /** 设备设置 */
    public static final String DEVICE_SETTING = "user-center/device/setting";

    /**
     * Under user-center/token, not user-center/auth.
     */
    public static final String TOKEN_VERIFY_ALT = "user-center/token/verify";

    /**
     * 认证/验证码/注册
     */
    public static final String PASSWORD_LOGIN_ALT = "user-center/auth/password-login";
    public static final String EMAIL_CODE_LOGIN_ALT = "user-center/auth/email-code-login";
    public static final String MOBILE_CODE_LOGIN_ALT = "user-center/auth/mobile-code-login";
    public static final String ONECLICK_LOGIN_ALT = "user-center/auth/oneclick-login";
    public static final String SEND_MOBILE_CODE_ALT = "user-center/auth/send-mobile-code";
    public static final String SEND_EMAIL_CODE_ALT = "user-center/auth/send-email-code";
    public static final String REGISTER_BY_PASSWORD_ALT = "user-center/auth/register-by-password";
    public static final String RESET_PASSWORD_ALT = "user-center/auth/reset-password";
    public static final String REFRESH_TOKEN_ALT = "user-center/auth/refresh-token";
    /**
     * Under auth/pub, like LOGIN_CAPABILITIES and TERM_LIST.
     */
    public static final String REGISTER_SETTING = "/auth/pub/register/setting";
    public static final String REGISTER_SETTING_ALT = "auth/pub/register/setting";

    /**
     * 验证码配置
     */
    public static final String CAPTCHA_APP_CONFIG = "/service/captcha/app-config";
    /**
     * Captcha paths sit under service rather than user-center.
     */
    public static final String CAPTCHA_APP_CONFIG_ALT = "service/captcha/app-config";
    /**
     * The last segment mixes a hyphen and an underscore ("app-check_required"), and it must stay
     * exactly so.
     */
    public static final String CAPTCHA_APP_CHECK_REQUIRED = "/service/captcha/app-check_required";
    public static final String CAPTCHA_APP_CHECK_REQUIRED_ALT = "service/captcha/app-check_required";
    
    /**
     * GEETEST 验证
     */
    public static final String CAPTCHA_GEETEST_CHECK_REQUIRED = "/service/captcha/app-geetest/check_required";
    /**
     * Nested under app-geetest, with the same underscore style as CAPTCHA_APP_CHECK_REQUIRED.
     */
    public static final String CAPTCHA_GEETEST_CHECK_REQUIRED_ALT = "service/captcha/app-geetest/check_required";

    /**
     * Tencent 验证
     */
    public static final String CAPTCHA_APP_TENCENT_VERIFY = "/service/captcha/app-tencent/verify";
    /**
     * Uses the "app-" prefix, whereas the Aliyun path does not.
     */
    public static final String CAPTCHA_APP_TENCENT_VERIFY_ALT = "service/captcha/app-tencent/verify";

    /**
     * Aliyun 验证
     */
    public static final String CAPTCHA_ALIYUN_VERIFY = "/service/captcha/aliyun/verify";
    /**
     * No "app-" prefix here.
     */
    public static final String CAPTCHA_ALIYUN_VERIFY_ALT = "service/captcha/aliyun/verify";

    /**
     * 极验3 / 极验4（公开配置）
     */
    public static final String CAPTCHA_PUBLIC_CONFIG = "/service/captcha/public-config";
    /**
     * Both spellings resolve to base + "service/captcha/public-config".
     */
    public static final String CAPTCHA_PUBLIC_CONFIG_ALT = "service/captcha/public-config";
    public static final String CAPTCHA_GEETEST3_REGISTER = "/service/captcha/app-geetest3/register";
    public static final String CAPTCHA_GEETEST3_REGISTER_ALT = "service/captcha/app-geetest3/register";
    public static final String CAPTCHA_GEETEST3_VERIFY = "/service/captcha/app-geetest3/verify";
    public static final String CAPTCHA_GEETEST3_VERIFY_ALT = "service/captcha/app-geetest3/verify";
    /**
     * Only a slashed form exists, with no "app-" prefix.
     */
    public static final String CAPTCHA_GEETEST4_VERIFY = "/service/captcha/geetest4/verify";
    /**
     * The "geetest3" segment here differs from "app-geetest3" in CAPTCHA_GEETEST3_REGISTER, so
     * this is a different path, not an alias.
     */
    public static final String CAPTCHA_GEETEST3_REGISTER_PLAIN = "/service/captcha/geetest3/register";
    public static final String CAPTCHA_GEETEST3_VERIFY_PLAIN = "/service/captcha/geetest3/verify";
    /**
     * Unslashed twins of the two PLAIN constants above.
     */
    public static final String CAPTCHA_GEETEST3_REGISTER_ALT2 = "service/captcha/geetest3/register";
    public static final String CAPTCHA_GEETEST3_VERIFY_ALT2 = "service/captcha/geetest3/verify";

    /**
     * 第三方登录
     */
    public static final String QQ_OAUTH_START = "user-center/auth/oauth/qq/start";
    /**
     * The third-party login paths exist only without a leading slash.
     */
    public static final String QQ_OAUTH_LOGIN = "user-center/auth/oauth/qq/login";
    public static final String WECHAT_OAUTH_LOGIN = "user-center/auth/oauth/wechat/login";
    public static final String WECHAT_MP_OAUTH_START = "user-center/auth/oauth/wechat-mp/start";
    public static final String WECHAT_PC_OAUTH_START = "user-center/auth/oauth/wechat-pc/start";
    public static final String WECHAT_APP_OAUTH_START = "user-center/auth/oauth/wechat-app/start";
    public static final String WECHAT_APP_OAUTH_SETTING = "user-center/auth/oauth/wechat-app/setting";
    /**
     * Under auth/pub rather than user-center.
     */
    public static final String SOCIAL_PLATFORMS = "auth/pub/oauth/social-platforms";

    /**
     * 账号绑定
     */
    public static final String BIND_GATE_CHECK = "user-center/bind/gate/check";
    /**
     * All binding paths share the user-center/bind prefix.
     */
    public static final String BIND_OAUTH_STATUS = "user-center/bind/oauth/status";
    public static final String BIND_OAUTH = "user-center/bind/oauth";
    public static final String BIND_OAUTH_UNBIND = "user-center/bind/oauth/unbind";

    /**
     * Unslashed base name, slashed _ALT.
     */
    public static final String MESSAGES_UNREAD_COUNT = "user-center/user/messages/unread-count";
    public static final String MESSAGES_UNREAD_COUNT_ALT = "/user-center/user/messages/unread-count";
    
    // ==================== 排行榜相关 ====================
    
    /**
     * 排行榜榜单列表
     */
    public static final String RANK_BOARDS = "discovery/rank-boards";
    
    /**
     * 排行榜榜单分类列表
     */
    public static final String RANK_BOARD_CATEGORIES = "discovery/rank-board-categories";
    
    /**
     * 排行榜榜单详情
     */
    public static final String RANK_BOARD_DETAIL = "discovery/rank-boards/{id}";

    // ==================== APP 相关 ====================
    public static final String APP_BOOTSTRAP = "platform/app/bootstrap";
    /**
     * Slashed base name, unslashed _ALT; APP_BOOTSTRAP has no twin.
     */
    public static final String APP_VERSION_CHECK = "/platform/app/version-check";
    public static final String APP_VERSION_CHECK_ALT = "platform/app/version-check";
    /**
     * Unslashed here, while the deprecated APP_RECOMMEND_LIST_LEGACY holds the slashed spelling of
     * the same path.
     */
    public static final String APP_RECOMMEND_LIST = "content/app/recommend-list";
    public static final String APP_TYPE_CARDS = "content/app/type-cards";
    /**
     * Slashed twin of TOPIC_FAVORITES from the topic group above.
     */
    public static final String TOPIC_FAVORITES_ALT = "/content/topic/favorites";
    public static final String APP_STARTUP = "content/app/startup";
    /**
     * Resolves to the same address as APP_RECOMMEND_LIST through resolveUrl.
     */
    @Deprecated
    public static final String APP_RECOMMEND_LIST_LEGACY = "/content/app/recommend-list";
    @Deprecated
    public static final String APP_TYPE_CARDS_LEGACY = "/content/app/type-cards";
    /**
     * Slashed twin of PLAY_PROGRESS, which is declared further down.
     */
    public static final String PLAY_PROGRESS_ALT = "/user-center/user/play-progress";
    @Deprecated
    public static final String PLAY_PROGRESS_LEGACY = "/user-center/user/play-progress";
    @Deprecated
    public static final String APP_STARTUP_LEGACY = "/content/app/startup";
    // ==================== 推送相关 ====================

    /**
     * 推送设备注册
     */
    public static final String PUSH_REGISTER_DEVICE = "/user-center/push/register-device";
    /**
     * Both spellings resolve to base + "user-center/push/register-device".
     */
    public static final String PUSH_REGISTER_DEVICE_ALT = "user-center/push/register-device";
    /**
     * 账号注销
     */
    public static final String ACCOUNT_DELETION_STATUS = "/user-center/user/account-deletion/status";
    /**
     * Status, code, apply and cancel share the account-deletion prefix and differ only in the last
     * segment.
     */
    public static final String ACCOUNT_DELETION_STATUS_ALT = "user-center/user/account-deletion/status";
    public static final String ACCOUNT_DELETION_CODE = "/user-center/user/account-deletion/code";
    public static final String ACCOUNT_DELETION_CODE_ALT = "user-center/user/account-deletion/code";
    public static final String ACCOUNT_DELETION_APPLY = "/user-center/user/account-deletion/apply";
    public static final String ACCOUNT_DELETION_APPLY_ALT = "user-center/user/account-deletion/apply";
    public static final String ACCOUNT_DELETION_CANCEL = "/user-center/user/account-deletion/cancel";
    public static final String ACCOUNT_DELETION_CANCEL_ALT = "user-center/user/account-deletion/cancel";
    /**
     * 设备列表与登录记录
     */
    public static final String DEVICE_LIST = "user-center/device/list";
    /**
     * Unslashed only, like the other device paths.
     */
    public static final String DEVICE_LOGIN_LOG = "user-center/device/login-log";
    public static final String PUSH_SETTINGS = "/user-center/user/messages/push-settings";
    public static final String PUSH_SETTINGS_ALT = "user-center/user/messages/push-settings";

    // ==================== JPush ====================
    /**
     * 获取 JPush 客户端配置
     */
    public static final String JPUSH_CLIENT_CONFIG = "/service/jpush/client-config";
    /**
     * Both spellings resolve to base + "service/jpush/client-config".
     */
    public static final String JPUSH_CLIENT_CONFIG_ALT = "service/jpush/client-config";

    // ==================== 系统消息 ====================
    public static final String MESSAGES_INBOX = "/user-center/user/messages/inbox";
    /**
     * Inbox and read sit beside MESSAGES_UNREAD_COUNT under user/messages.
     */
    public static final String MESSAGES_INBOX_ALT = "user-center/user/messages/inbox";
    public static final String MESSAGES_READ = "/user-center/user/messages/read";
    public static final String MESSAGES_READ_ALT = "user-center/user/messages/read";

    // ==================== 邀请好友 ====================
    public static final String INVITE_MY_CODE = "user-center/user/invite/my-code";
    /**
     * The invite paths exist only without a leading slash.
     */
    public static final String INVITE_BIND_CODE = "user-center/user/invite/bind-code";
    public static final String INVITE_MY_STATUS = "user-center/user/invite/my-status";
    public static final String INVITE_MY_LIST = "user-center/user/invite/my-list";
    public static final String INVITE_STATS = "user-center/user/invite/stats";
    /**
     * Lacks the "/user" segment after user-center, unlike most invite paths;
     * INVITE_INSTALL_RESOLVE does the same.
     */
    public static final String INVITE_SYSTEM_CONFIG = "user-center/invite/system-config";
    public static final String INVITE_RANKING = "user-center/user/invite/ranking";
    /**
     * Under user-center/user/invite like the other invite paths.
     */
    public static final String INVITE_WEB_SESSION_TICKET = "user-center/user/invite/web-session-ticket";
    public static final String INVITE_SHARE_INFO = "user-center/user/invite/share-info";
    public static final String INVITE_REGENERATE_CODE = "user-center/user/invite/regenerate-code";

    /**
     * Under pay, alongside COIN_LOG and COIN_EXCHANGE.
     */
    public static final String CARD_KEY_REDEEM = "/user-center/user/pay/card-key/redeem";
    public static final String CARD_KEY_REDEEM_ALT = "user-center/user/pay/card-key/redeem";
    /**
     * Starts with user-center/invite with no "/user" segment.
     */
    public static final String INVITE_INSTALL_RESOLVE = "user-center/invite/install/resolve";
    public static final String INVITE_MY_INVITE_FLAGS = "user-center/user/invite/my-invite-flags";
    public static final String INVITE_REGENERATE_CONFIG = "user-center/user/invite/regenerate-config";

    /**
     * Unslashed counterpart of PLAY_PROGRESS_ALT.
     */
    public static final String PLAY_PROGRESS = "user-center/user/play-progress";
    /**
     * Unslashed only, like the other invite paths.
     */
    public static final String INVITE_INVITEE_REWARD_CONFIG = "user-center/user/invite/invitee-reward-config";
    
    /**
     * 反馈类型
     */
    public static final String FEEDBACK_TYPES = "/user-center/user/feedback/types";
    /**
     * Both spellings resolve to base + "user-center/user/feedback/types".
     */
    public static final String FEEDBACK_TYPES_ALT = "user-center/user/feedback/types";
    public static final String FEEDBACK = "/user-center/user/feedback";
    public static final String FEEDBACK_ALT = "user-center/user/feedback";
    /**
     * These four values are plain identifiers, not paths. Passed to resolveUrl, one would simply
     * be appended to the base.
     */
    public static final String FEEDBACK_RESULT_TYPE = "feedback_result";
    public static final String FEEDBACK_REPLY_TYPE = "feedback_reply";
    public static final String WANT_SEE_REPLY_TYPE = "want_see_reply";
    public static final String WANT_SEE_RESULT_TYPE = "want_see_result";

     // =================== 个人资料 ====================
    public static final String CHANGE_PASSWORD = "/user-center/user/change-password"; 
    /**
     * Both spellings resolve to base + "user-center/user/change-password".
     */
    public static final String CHANGE_PASSWORD_ALT = "user-center/user/change-password";

    // ==================== 影视与专题 ====================  
    public static final String MOVIE_LIST_ALT = "/content/movie/list";
    /**
     * MOVIE_LIST_ALT2 and MOVIE_LIST_ALT3 are identical unslashed forms. All movie-list constants
     * reach one address through resolveUrl.
     */
    public static final String MOVIE_LIST_ALT2 = "content/movie/list";
    public static final String MOVIE_LIST_ALT3 = "content/movie/list";
    public static final String MOVIE_LIST_ALT4 = "/content/movie/list";
    public static final String SEARCH_ALT = "content/search";
    /**
     * Unslashed twin of MOVIE_DETAIL, while MOVIE_DETAIL_ALT2 matches MOVIE_DETAIL exactly.
     */
    public static final String MOVIE_DETAIL_ALT = "content/movie/detail";
    public static final String MOVIE_DETAIL_ALT2 = "/content/movie/detail";
    /**
     * The singular "favorite" makes this a different path from TOPIC_FAVORITES.
     */
    @Deprecated
    public static final String TOPIC_FAVORITE_LEGACY = "/content/topic/favorite";
    @Deprecated
    public static final String TOPIC_FAVORITES_LEGACY = "/content/topic/favorites";
    /**
     * Has no {id} segment, so it is a different path from TOPIC_DETAIL, which puts the id before
     * "/detail".
     */
    @Deprecated
    public static final String TOPIC_DETAIL_LEGACY = "/content/topic/detail";

    // ==================== 一起看客户端配置 ====================
    public static final String WATCH_PARTY_CONFIG = "watch-party/config";

    // ==================== 一起看房间管理 ====================
    public static final String WATCH_PARTY_ROOMS = "watch-party/rooms";
    /**
     * Every room path needs {roomId} replaced with the room's id.
     */
    public static final String ROOM_DETAIL = "watch-party/rooms/{roomId}";
    /**
     * Takes {roomCode} instead of {roomId}, so the caller supplies the shareable code.
     */
    public static final String ROOM_JOIN_BY_CODE = "watch-party/rooms/join/{roomCode}";
    public static final String ROOM_SNAPSHOT = "watch-party/rooms/{roomId}/snapshot";
    public static final String ROOM_PLAY = "watch-party/rooms/{roomId}/play";
    public static final String ROOM_INVITES = "watch-party/rooms/{roomId}/invites";
    public static final String ROOM_END = "watch-party/rooms/{roomId}/end";
    public static final String ROOM_LEAVE = "watch-party/rooms/{roomId}/leave";
    public static final String ROOM_MESSAGES = "watch-party/rooms/{roomId}/messages";
    /**
     * Member removal is addressed by room only; the member is not named in the path.
     */
    public static final String ROOM_MEMBER_REMOVE = "watch-party/rooms/{roomId}/members/remove";
    public static final String ROOM_MESSAGES_READ = "watch-party/rooms/{roomId}/messages/read";
    public static final String ROOM_MESSAGES_UNREAD = "watch-party/rooms/{roomId}/messages/unread";

    // ==================== 扫码登录 ====================
    public static final String QR_LOGIN_GENERATE = "/user-center/qr-login/generate";
    /**
     * Both spellings resolve to base + "user-center/qr-login/generate".
     */
    public static final String QR_LOGIN_GENERATE_ALT = "user-center/qr-login/generate";
    /**
     * Unslashed twin of QR_LOGIN_CHECK_STATUS, which is declared a few lines below.
     */
    public static final String QR_LOGIN_CHECK_STATUS_ALT = "user-center/qr-login/check-status";
    public static final String QR_LOGIN_CONFIRM = "/user-center/qr-login/confirm";
    public static final String QR_LOGIN_CANCEL = "/user-center/qr-login/cancel";
    public static final String QR_LOGIN_CHECK_STATUS = "/user-center/qr-login/check-status";
    public static final String QR_LOGIN_SCAN_ALT = "user-center/qr-login/scan";
    public static final String QR_LOGIN_CONFIRM_ALT = "user-center/qr-login/confirm";
    public static final String QR_LOGIN_CANCEL_ALT = "user-center/qr-login/cancel";
    /**
     * Slashed twin of QR_LOGIN_SCAN_ALT.
     */
    public static final String QR_LOGIN_SCAN = "/user-center/qr-login/scan";

    // ==================== 地理位置 ====================
    public static final String GEO_LOCATION = "/service/geo-location/public";  
    /**
     * Unslashed twin of GEO_LOCATION.
     */
    public static final String GEO_LOCATION_ALT = "service/geo-location/public";

    // ==================== 友盟 ====================
    public static final String UMENG_CLIENT_CONFIG = "/service/umeng/client-config";
    /**
     * Unslashed twin of UMENG_CLIENT_CONFIG.
     */
    public static final String UMENG_CLIENT_CONFIG_ALT = "service/umeng/client-config";

    /**
     * Under auth/pub; both spellings resolve to base + "auth/pub/term/list".
     */
    public static final String TERM_LIST = "/auth/pub/term/list";
    public static final String TERM_LIST_ALT = "auth/pub/term/list";
    /**
     * This and the four following deprecated constants all hold the text of FEEDBACK, so replacing
     * them with FEEDBACK changes no URL.
     */
    @Deprecated
    public static final String FEEDBACK_LEGACY = "/user-center/user/feedback";
    @Deprecated
    public static final String FEEDBACK_LEGACY_ALT = "/user-center/user/feedback";
    @Deprecated
    public static final String FEEDBACK_LEGACY_ALT2 = "/user-center/user/feedback";
    @Deprecated
    public static final String FEEDBACK_LEGACY_ALT3 = "/user-center/user/feedback";
    @Deprecated
    public static final String FEEDBACK_LEGACY_ALT4 = "/user-center/user/feedback";

    // ==================== 弹幕 ====================
    public static final String DANMAKU_BASE = "/content/danmaku/";
    /**
     * Slashed twin of DANMAKU_LIST.
     */
    public static final String DANMAKU_LIST_ALT = "/content/danmaku/list";
    public static final String DANMAKU_SEND_ALT = "/content/danmaku/send";
    public static final String DANMAKU_SETTING_ALT = "/content/danmaku/setting";
    /**
     * DANMAKU_BASE_ALT and DANMAKU_BASE_ALT2 equal DANMAKU_BASE, trailing slash included, so an id
     * can be appended directly.
     */
    public static final String DANMAKU_BASE_ALT = "/content/danmaku/";
    public static final String DANMAKU_BASE_ALT2 = "/content/danmaku/";
    /**
     * Same text as DANMAKU_SETTING_ALT.
     */
    public static final String DANMAKU_SETTING_ALT2 = "/content/danmaku/setting";

    
 // ==================== 平台配置 ====================
    /**
     * 获取平台配置
     */
    public static final String PLATFORM_CONFIG = "/platform/config";
    /**
     * Unslashed twin of PLATFORM_CONFIG.
     */
    public static final String PLATFORM_CONFIG_ALT = "platform/config";

    /**
     * 解析配置
     */
    public static final String PARSE_CONFIG = "/servicehub/parse/config";
}
