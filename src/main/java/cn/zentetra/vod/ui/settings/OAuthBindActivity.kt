/*
 * Lists the third-party accounts the user can link and binds or unbinds each one through the
 * backend. loadBindStatus fetches the server status, keeps it in bindStatus and builds an adapter
 * whose row buttons call back into startOAuth or showUnbindDialog. startOAuth stores the chosen
 * key in platform, asks the server for start data, then hands off to the QQ or WeChat helper or to
 * OAuthWebActivity; every successful authorization ends in bindAccount. A successful bind or
 * unbind posts a BindStatusUpdateEvent and reloads the list, and the web and QQ-recovery paths
 * fall back to platform when no key is returned.
 */
package cn.zentetra.vod.ui.settings

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import api.VodApi

import app.config.ThemeUtils
import app.login.OAuthLoginHelper
import app.login.QqAuthHelper
import app.login.WeChatLogin
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import exception.ApiException
import app.session.ApiGuard
import app.session.RetrofitManager as ServiceLocator
import app.session.ToastUtils2

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.BindStatusUpdateEvent
import cn.zentetra.vod.bean.OAuthBindItemBean
import cn.zentetra.vod.bean.OAuthBindStatusBean
import cn.zentetra.vod.ui.login.OAuthWebActivity

import com.blankj.utilcode.util.BarUtils
import com.bumptech.glide.Glide

import org.greenrobot.eventbus.EventBus

/**
 * 第三方账号绑定
 *  - 顶部说明文字
 *  - 每个平台行：图标 + 平台名 + 绑定状态 + 操作按钮
 *  - 点"绑定" → 通过 SDK 或 WebView 完成 OAuth 流程
 *  - 点"解绑" → 弹出"确定解绑XXX？"对话框，确认才解绑
 */
class OAuthBindActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var hintView: TextView
    /**
     * Latest status from loadBindStatus; it stays null until the first load succeeds, and while
     * null showUnbindDialog skips the canUnbind check.
     */
    private var bindStatus: OAuthBindStatusBean? = null

    override fun getLayoutResID(): Int = R.layout.activity_oauth_bind

    override fun initView() {
        super.initView()
        // Sizes the status_bar view to the system status bar height so the page content starts
        // below it.
        val topHeight = findViewById<android.view.View>(R.id.status_bar)
        val params = topHeight.layoutParams
        params.height = BarUtils.getStatusBarHeight()
        topHeight.layoutParams = params

        recyclerView = findViewById(R.id.rv_oauth_bind)
        progressBar = findViewById(R.id.pb_loading)
        // Tints the loading spinner with the current theme colour so it matches the row action
        // text.
        progressBar.indeterminateTintList = ColorStateList.valueOf(ThemeUtils.themeColor(this))
        hintView = findViewById(R.id.tv_oauth_bind_hint)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<ImageView>(cn.zhuzhumeiju.android.R.id.iv_back).setOnClickListener { finish() }

        // Must stay after the findViewById calls, because loadBindStatus and its callbacks use
        // progressBar, hintView and recyclerView.
        loadBindStatus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result reaches QqAuthHelper before the request-code filter; only the web-flow
        // handling below is limited to OAUTH_REQUEST_CODE.
        QqAuthHelper.handleActivityResult(requestCode, resultCode, data)
        if (requestCode != OAUTH_REQUEST_CODE) return

        if (resultCode == RESULT_OK) {
            // Reads the code and platform returned by the web flow; an empty platform falls back
            // to the key stored by startOAuth, so a blank extra after choosing "wechat" still
            // binds as "wechat".
            val code = data?.getStringExtra("auth_code")?.trim().orEmpty()
            var oauthPlatform = data?.getStringExtra("oauth_platform")?.trim().orEmpty()
            if (oauthPlatform.isEmpty()) {
                oauthPlatform = platform
            }
            // A cancelled flow or a blank code sends nothing and shows no message.
            if (code.isEmpty()) return

            bindByCode(oauthPlatform, code)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QqAuthHelper.handleIntent(intent)
        // Resumes a QQ authorization after the process restarts; if platform is still empty, as it
        // is in a fresh instance, the binding is sent as "qq".
        QqAuthHelper.tryRecoverAfterRestart(this, onSuccess = { token, openId ->
            val p = platform.trim().ifEmpty { "qq" }
            bindByToken(p, token, openId)
        }, onError = { msg ->
            ToastUtils2.showShort(this, msg)
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one, not the launch
        // intent.
        setIntent(intent)
        QqAuthHelper.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Gives QqAuthHelper a chance to finish a pending authorization each time the screen
        // returns to the foreground.
        QqAuthHelper.onResume(this)
    }

    /** 当前正在授权的平台标识 */
    private var platform: String = ""

    /** 解绑确认 */
    private fun showUnbindDialog(item: OAuthBindItemBean) {
        val status = bindStatus
        // When the server forbids unbinding, shows its hint, or a default message if the hint is
        // blank, and no dialog opens.
        if (status != null && !status.canUnbind) {
            val hint = status.unbindRequireHint.trim()
            ToastUtils2.showShort(this, if (hint.isEmpty()) "解绑前请先绑定手机号或邮箱" else hint)
            return
        }
        // The dialog falls back to the platform key when displayName is empty.
        val platformName = item.displayName.ifEmpty { item.platform }
        AlertDialog.Builder(this)
            .setTitle("解绑确认")
            .setMessage("确定解绑${platformName}？")
            .setPositiveButton("解绑") { _, _ ->
                unbindPlatform(item.platform)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** 实际调用解绑接口 */
    private fun unbindPlatform(platform: String) {
        val vodApi = ServiceLocator.createJsonService(VodApi::class.java)
        // The request is skipped when no service is available.
        if (ApiGuard.isMissing(vodApi)) return
        // Unbinding sends only the trimmed platform key as oauthType.
        val params = mutableMapOf(
            "oauthType" to platform.trim()
        )
        RequestSubscriber.subscribeForActivity(this, vodApi.unbindOauth(params), object : ApiCallback<Any?>() {
            // Forwards a non-null result to onSuccess so both callbacks share one success path.
            override fun onNext(data: Any) {
                onSuccess(data)
            }

            // Refreshes the list after the event is posted, so this page and any listener see the
            // new state.
            override fun onSuccess(data: Any?) {
                ToastUtils2.showShort(this@OAuthBindActivity, "解绑成功")
                EventBus.getDefault().post(BindStatusUpdateEvent("oauth"))
                loadBindStatus()
            }

            override fun onError(e: ApiException) {
                ToastUtils2.showShort(this@OAuthBindActivity, e.message ?: "解绑失败")
            }
        })
    }

    /** 加载后端返回的平台绑定状态 */
    private fun loadBindStatus() {
        val vodApi = ServiceLocator.createJsonService(VodApi::class.java)
        if (ApiGuard.isMissing(vodApi)) return

        // Shown on every load, including reloads after a bind or unbind; both callbacks hide it
        // again.
        progressBar.visibility = View.VISIBLE
        RequestSubscriber.subscribeForActivity(this, vodApi.getOAuthBindStatus(), object : ApiCallback<OAuthBindStatusBean>() {
            override fun onSuccess(data: OAuthBindStatusBean) {
                progressBar.visibility = View.GONE
                bindStatus = data
                val requireHint = data.unbindRequireHint.trim()
                // Appends the server's unbind requirement to the fixed hint; a blank requirement
                // leaves only the fixed text.
                hintView.text = if (requireHint.isNotEmpty()) getString(R.string.account_oauth_bind_hint) + requireHint else getString(R.string.account_oauth_bind_hint)
                // Each load installs a new adapter; a row action with true starts authorization
                // and with false asks to unbind.
                recyclerView.adapter = OAuthBindAdapter(
                    items = data.items,
                    bindMode = data.canUnbind,
                    onAction = { item, bind ->
                        if (bind) startOAuth(item) else showUnbindDialog(item)
                    },
                )
            }

            override fun onError(e: ApiException) {
                progressBar.visibility = View.GONE
                ToastUtils2.showShort(this@OAuthBindActivity, e.message ?: "加载失败")
                // A failed load closes the screen instead of showing an empty list.
                finish()
            }
        })
    }

    enum class Platform { QQ, WECHAT }

    /** 非 qq 的平台一律按微信方式授权 */
    private fun of(value: String): Platform =
        when (value.trim()) { "qq" -> Platform.QQ; else -> Platform.WECHAT }

    private fun startOAuth(item: OAuthBindItemBean) {
        // Stored before the service check, so the field changes even when the request is skipped;
        // for example " qq " becomes "qq" and takes the QQ branch, while "wechat_pc" or any other
        // key takes the WeChat branch.
        platform = item.platform.trim()
        val vodApi = ServiceLocator.createJsonService(VodApi::class.java)
        if (ApiGuard.isMissing(vodApi)) return

        // The same base URL is passed to whichever start endpoint the platform selects.
        val baseUrl = OAuthLoginHelper.getBaseUrl()

        when (of(platform)) {
            Platform.QQ ->
                RequestSubscriber.subscribeForActivity(this, vodApi.getQQOAuthStart(baseUrl, platform = "android"), object : ApiCallback<Map<String, Any>>() {
                    override fun onSuccess(data: Map<String, Any>) {
                        // When a client id can be taken from the response, the QQ helper runs and
                        // its token and openId go to bindByToken; the return skips the web
                        // fallback.
                        val appId = OAuthLoginHelper.extractClientId(data)
                        if (appId.isNotEmpty()) {
                            val scope = data["scope"] as? String ?: ""
                            QqAuthHelper.startLogin(this@OAuthBindActivity, appId, scope, onSuccess = { token, openId ->
                                bindByToken(platform, token, openId)
                            }, onError = { msg ->
                                ToastUtils2.showShort(this@OAuthBindActivity, msg)
                            })
                            return
                        }
                        // With no client id, a non-blank redirectUrl opens the web flow, whose
                        // result comes back through onActivityResult.
                        val rawUrl = data["redirectUrl"] as? String
                        val url = rawUrl?.trim().orEmpty()
                        if (url.isEmpty()) {
                            ToastUtils2.showShort(this@OAuthBindActivity, "未获取到授权地址")
                            return
                        }
                        OAuthWebActivity.start(this@OAuthBindActivity, "qq", url, OAUTH_REQUEST_CODE)
                    }

                    override fun onError(e: ApiException) {
                        ToastUtils2.showShort(this@OAuthBindActivity, e.message ?: "获取授权地址失败")
                    }
                })
            Platform.WECHAT ->
                RequestSubscriber.subscribeForActivity(this, vodApi.getWeChatAppOAuthStart(baseUrl), object : ApiCallback<Map<String, Any>>() {
                    override fun onSuccess(data: Map<String, Any>) {
                        // A non-blank appId selects the WeChat helper; a missing scope or state is
                        // sent as an empty string, and the returned code goes to bindByCode.
                        val appId = (data["appId"] as? String)?.trim().orEmpty()
                        if (appId.isNotEmpty()) {
                            val scope = data["scope"] as? String ?: ""
                            val state = data["state"] as? String ?: ""
                            WeChatLogin.login(this@OAuthBindActivity, appId, scope, state, onSuccess = { code ->
                                bindByCode(platform, code)
                            }, onError = { msg ->
                                ToastUtils2.showShort(this@OAuthBindActivity, msg)
                            })
                            return
                        }
                        // Without appId, a redirectUrl opens the web flow under "wechat_app"; with
                        // neither, only a message is shown.
                        val url = (data["redirectUrl"] as? String)?.trim().orEmpty()
                        if (url.isNotEmpty()) {
                            OAuthWebActivity.start(this@OAuthBindActivity, "wechat_app", url, OAUTH_REQUEST_CODE)
                        } else {
                            ToastUtils2.showShort(this@OAuthBindActivity, "未获取到微信登录配置")
                        }
                    }

                    override fun onError(e: ApiException) {
                        ToastUtils2.showShort(this@OAuthBindActivity, e.message ?: "获取微信配置失败")
                    }
                })
        }
    }

    /**
     * Code-based binding, used by the web flow and the WeChat helper.
     */
    private fun bindByCode(oauthType: String, code: String) {
        bindAccount(oauthType = oauthType, oauthCode = code)
    }

    /**
     * Token-based binding, used by the QQ helper and QQ restart recovery.
     */
    private fun bindByToken(oauthType: String, accessToken: String, openId: String) {
        bindAccount(oauthType = oauthType, accessToken = accessToken, openId = openId)
    }

    /**
     * Sends the same key as both oauthType and oauthPlatform.
     */
    private fun bindAccount(oauthType: String, oauthCode: String = "", accessToken: String = "", openId: String = "") {
        val vodApi = ServiceLocator.createJsonService(VodApi::class.java)
        if (ApiGuard.isMissing(vodApi)) return
        val params = mutableMapOf(
            "oauthType" to oauthType,
            "oauthPlatform" to oauthType,
        )
        val code = oauthCode.trim()
        val token = accessToken.trim()
        val uid = openId.trim()
        // The token pair is sent only when both values are non-blank after trimming; otherwise the
        // request carries oauthCode instead.
        if (token.isNotEmpty() && uid.isNotEmpty()) {
            params["accessToken"] = token
            params["openId"] = uid
        } else {
            params["oauthCode"] = code
        }
        RequestSubscriber.subscribeForActivity(this, vodApi.bindOauth(params), object : ApiCallback<Any?>() {
            // Forwards a non-null result to onSuccess, as in unbindPlatform.
            override fun onNext(data: Any) {
                onSuccess(data)
            }

            // Shows success, notifies listeners and reloads the list, exactly as a successful
            // unbind does.
            override fun onSuccess(data: Any?) {
                ToastUtils2.showShort(this@OAuthBindActivity, "绑定成功")
                EventBus.getDefault().post(BindStatusUpdateEvent("oauth"))
                loadBindStatus()
            }

            override fun onError(e: ApiException) {
                ToastUtils2.showShort(this@OAuthBindActivity, e.message ?: "绑定失败")
            }
        })
    }

    /** 平台绑定列表适配器 */
    class OAuthBindAdapter(
        private val items: List<OAuthBindItemBean>,
        private val bindMode: Boolean,
        private val onAction: (OAuthBindItemBean, Boolean) -> Unit,
    ) : RecyclerView.Adapter<OAuthBindAdapter.OAuthBindViewHolder>() {
        /**
         * Every bind resets text, colour and click listener, so a recycled row never keeps the
         * previous item's state.
         */
        override fun onBindViewHolder(holder: OAuthBindViewHolder, position: Int) {
            val item = items[position]
            holder.nameView.text = item.displayName.ifEmpty { item.platform }
            // The local icon serves as Glide's placeholder and error image, so a failed download
            // still shows a platform icon.
            val iconRes = iconResFor(item.platform)
            val iconUrl = item.icon?.trim().orEmpty()
            if (iconUrl.isNotEmpty()) {
                Glide.with(holder.iconView).load(iconUrl).placeholder(iconRes).error(iconRes).into(holder.iconView)
            } else {
                holder.iconView.setImageResource(iconRes)
            }

            val ctx = holder.itemView.context
            // A bound row offers unbinding and passes false to onAction; an unbound row offers
            // binding and passes true.
            if (item.bound) {
                holder.statusView.text = "已绑定"
                holder.statusView.setTextColor(ctx.getColor(R.color.app_bt9))
                holder.actionView.text = "解绑"
                holder.actionView.setTextColor(ThemeUtils.themeColor(ctx))
                holder.actionView.setOnClickListener { onAction(item, false) }
            } else {
                holder.statusView.text = "未绑定"
                holder.statusView.setTextColor(Color.GRAY)
                holder.actionView.text = "绑定"
                holder.actionView.setTextColor(ThemeUtils.themeColor(ctx))
                holder.actionView.setOnClickListener { onAction(item, true) }
            }
        }

        /**
         * One row per item from the status response; an empty list shows no rows.
         */
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OAuthBindViewHolder {
            // Inflated with the parent but not attached, so RecyclerView can add the row itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_oauth_bind, parent, false)
            return OAuthBindViewHolder(view)
        }

        /**
         * Looks up the row's views once at creation so binds reuse them.
         */
        class OAuthBindViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val iconView: ImageView = view.findViewById(R.id.iv_oauth_icon)
            val nameView: TextView = view.findViewById(R.id.tv_oauth_name)
            val statusView: TextView = view.findViewById(R.id.tv_oauth_status)
            val actionView: TextView = view.findViewById(R.id.btn_oauth_action)
        }

        /**
         * All four WeChat keys share one icon; a key not listed here gets the generic icon.
         */
        private fun iconResFor(platform: String): Int = when (platform.trim()) {
            "wechat", "wechat_mp", "wechat_pc", "wechat_app" -> R.drawable.ic_login_wechat
            "qq" -> R.drawable.ic_login_qq
            else -> R.drawable.ic_login_other_method
        }
    }

    companion object {
        /**
         * Passed to OAuthWebActivity.start and matched in onActivityResult to pick out web-flow
         * results.
         */
        const val OAUTH_REQUEST_CODE = 9202

        /**
         * Opens the screen; the caller needs no extras because the status is fetched on creation.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, OAuthBindActivity::class.java))
        }
    }
}
