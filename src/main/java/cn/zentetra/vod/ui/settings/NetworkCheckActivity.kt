/*
 * Runs a connection check screen that builds one status row per configured app endpoint, then
 * probes every endpoint and a short list of public sites over HTTP at the same time and colours
 * each row by the outcome. initView binds the views, builds the rows and starts the first check,
 * and the recheck button runs it again. startNetworkCheck resets every row to pending and launches
 * one IO coroutine whose async children each produce a CheckResult. Only after all children finish
 * does it switch to the main thread and show the results together. checkJob holds the running
 * check so it can be cancelled by a new check, by the back icon or on destroy, and serverItems
 * ties each endpoint url to its row views.
 */
package cn.zentetra.vod.ui.settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity

import okhttp3.OkHttpClient
import okhttp3.Request

import java.util.concurrent.TimeUnit

import app.config.EndpointUrls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 网络检测页面
 * 检测App服务器连接（支持多服务器）和互联网连接
 */
class NetworkCheckActivity : BaseActivity() {

    /**
     * Bound in initView; these are lateinit, so touching any of them before initView runs throws.
     */
    private lateinit var statusBar: View
    private lateinit var loadingLayout: RelativeLayout
    private lateinit var checkingStatusView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var appServersLayout: LinearLayout
    private lateinit var internetLayout: RelativeLayout
    private lateinit var internetStatusView: TextView
    private lateinit var internetStatusIcon: ImageView
    private lateinit var recheckButton: android.widget.Button
    private lateinit var backIcon: ImageView

    /**
     * The coroutine of the latest check; startNetworkCheck cancels the previous one before
     * replacing it.
     */
    private var checkJob: Job? = null

    /** 每个 App 服务器行的 UI 引用 */
    private data class ServerCheckItem(
        val url: String,
        val root: View,
        val statusView: TextView,
        val iconView: ImageView
    )
    /**
     * Filled by populateServerList in endpoint order; startNetworkCheck walks it both to reset
     * rows and to start one probe per entry, so it must stay in step with the children of
     * appServersLayout.
     */
    private val serverItems = mutableListOf<ServerCheckItem>()

    /**
     * One client is shared by every probe; connect, read and write are each capped at 10 seconds,
     * so an unreachable host reports failure after roughly 10 s rather than hanging.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    companion object Launcher {
        /**
         * Starts the screen with a plain intent that carries no extras.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, NetworkCheckActivity::class.java))
        }

        /** 服务器序号标签，如 ①②③... */
        private val SERVER_LABELS = arrayOf("①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨", "⑩")
    }

    override fun getLayoutResID() = R.layout.activity_network_check

    override fun initView() {
        super.initView()

        statusBar = findViewById(R.id.status_bar)
        // Sizes the placeholder view to the system status bar height, so the content below starts
        // under the bar.
        val statusBarHeight = com.blankj.utilcode.util.BarUtils.getStatusBarHeight()
        val p = statusBar.layoutParams
        val layoutParams = p
        layoutParams.height = statusBarHeight
        statusBar.layoutParams = layoutParams

        backIcon = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        loadingLayout = findViewById(R.id.rl_loading)
        checkingStatusView = findViewById(R.id.tv_checking_status)
        progressBar = findViewById(R.id.progress_bar)
        appServersLayout = findViewById(R.id.ll_app_servers)
        internetLayout = findViewById(R.id.rl_internet)
        internetStatusView = findViewById(R.id.tv_internet_status)
        internetStatusIcon = findViewById(R.id.iv_internet_status)
        recheckButton = findViewById(R.id.btn_recheck)

        // 动态生成服务器列表
        populateServerList()
        // The rows must exist before this call, because startNetworkCheck launches one probe per
        // entry in serverItems.
        startNetworkCheck()
    }

    override fun initListener() {
        super.initListener()

        // Asks the running check to stop before the screen closes.
        backIcon.setOnClickListener {
            checkJob?.cancel()
            finish()
        }

        recheckButton.setOnClickListener {
            // Reruns the whole check; the button stays disabled from the start of a check until
            // its results are shown.
            startNetworkCheck()
        }
    }

    /**
     * 根据 EndpointUrls 动态生成服务器检测列表
     */
    private fun populateServerList() {
        // Views and items are cleared together so both lists start empty before the rebuild.
        appServersLayout.removeAllViews()
        serverItems.clear()

        val serverList = EndpointUrls.getEndpointList()
        // With no endpoints the section stays empty and only the internet row is checked.
        if (serverList.isEmpty()) return

        for ((index, url) in serverList.withIndex()) {
            // Passing the total lets the label drop its number when there is only one server.
            val itemView = createServerItem(index, serverList.size, url)
            appServersLayout.addView(itemView.root)
            serverItems.add(itemView)
        }
    }

    /**
     * 创建单个服务器检测行
     */
    private fun createServerItem(index: Int, total: Int, url: String): ServerCheckItem {
        // Converts dp sizes to pixels; at density 2.0 the 16 dp padding becomes 32 px.
        val density = resources.displayMetrics.density
        val paddingPx = (16 * density).toInt()

        // 创建行布局
        val row = android.widget.RelativeLayout(this).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundResource(R.drawable.bg_settings_item)
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        }

        // 标签
        val labelView = android.widget.TextView(this).apply {
            // A generated id is needed because the status view's RelativeLayout rule refers to the
            // label by id.
            id = android.view.View.generateViewId()
            text = getServerLabel(index, total)
            setTextColor(androidx.core.content.ContextCompat.getColor(this@NetworkCheckActivity, R.color.white))
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
            paint.isFakeBoldText = true
        }

        // 状态
        val statusView = android.widget.TextView(this).apply {
            id = android.view.View.generateViewId()
            text = "检测中..."
            // Pending text starts grey; setStatus replaces this colour once the row is reset or
            // given a result.
            setTextColor(0xFFCCCCCC.toInt())
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
        }

        // 图标
        val iconView = android.widget.ImageView(this).apply {
            id = android.view.View.generateViewId()
            // The icon stays hidden until a result is shown, because only showResult passes
            // showIcon as true.
            visibility = android.view.View.GONE
            scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
        }

        // 添加到行
        row.addView(labelView, android.widget.RelativeLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        row.addView(statusView, android.widget.RelativeLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(android.widget.RelativeLayout.BELOW, labelView.id)
            topMargin = (8 * density).toInt()
        })
        // Square icon of 24 dp, for example 72 px at density 3.0, pinned to the end edge and
        // centred vertically.
        val iconSizePx = (24 * density).toInt()
        row.addView(iconView, android.widget.RelativeLayout.LayoutParams(iconSizePx, iconSizePx).apply {
            addRule(android.widget.RelativeLayout.ALIGN_PARENT_END)
            addRule(android.widget.RelativeLayout.CENTER_VERTICAL)
        })

        // 分割线
        val divider = android.view.View(this).apply {
            setBackgroundColor(0xFF222222.toInt())
        }

        // 外部容器（包含行 + 分割线）
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            addView(row)
            val dividerParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1)
            dividerParams.marginStart = paddingPx
            addView(divider, dividerParams)
        }

        return ServerCheckItem(
            url = url,
            root = container,
            statusView = statusView,
            iconView = iconView
        )
    }

    /** 根据服务器序号获取标签 */
    private fun getServerLabel(index: Int, total: Int): String {
        // With one server the label has no suffix; index 2 of 3 gets the third circled numeral,
        // and index 11 falls past the ten symbols and gets "(12)".
        if (total <= 1) return "App服务器"
        val prefix = if (index < SERVER_LABELS.size) SERVER_LABELS[index] else "(${index + 1})"
        return "App服务器$prefix"
    }

    private fun startNetworkCheck() {
        checkJob?.cancel()

        // 确保列表已初始化
        if (serverItems.isEmpty()) {
            // Rebuilds the rows if they are empty, for instance when no endpoints were configured
            // at the first build.
            populateServerList()
        }

        loadingLayout.visibility = View.VISIBLE
        checkingStatusView.text = "正在检查网络连接..."
        progressBar.visibility = View.VISIBLE
        recheckButton.isEnabled = false

        // 重置所有状态
        for (item in serverItems) {
            // The reset passes isSuccess as false, so the pending text is drawn in the red colour,
            // not the grey it had at creation.
            setStatus(item.statusView, item.iconView, "检测中...", false, false)
        }
        setStatus(internetStatusView, internetStatusIcon, "检测中...", false, false)

        // Each check gets a fresh scope with a SupervisorJob, so one failing child does not cancel
        // its siblings.
        checkJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // 并行检测所有服务器和互联网
            val serverResults = serverItems.map { item ->
                async {
                    item to checkUrl(item.url)
                }
            }
            val internetResult = async { checkReachability() }

            // 收集结果并更新UI
            val results = serverResults.map { it.await() }
            // Results are awaited in list order and nothing is shown until every child is done; if
            // one endpoint answers in 200 ms and another times out at 10 s, all rows update after
            // about 10 s.
            val internetRes = internetResult.await()

            // View changes happen on the main thread, the only thread allowed to touch them.
            withContext(Dispatchers.Main) {
                for ((item, result) in results) {
                    showResult(item.statusView, item.iconView, result)
                }
                showResult(internetStatusView, internetStatusIcon, internetRes)
                loadingLayout.visibility = View.GONE
                recheckButton.isEnabled = true
            }
        }
    }

    /**
     * 检测单个 URL 是否可达
     */
    private suspend fun checkUrl(url: String): CheckResult {
        return try {
            val request = Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Android)")
                .addHeader("Cache-Control", "no-cache")
                .build()

            // The timing covers only execute, which returns once the response headers arrive; the
            // body is never read.
            val startTime = System.currentTimeMillis()
            val response = okHttpClient.newCall(request).execute()
            val elapsedMs = System.currentTimeMillis() - startTime

            val isSuccess = response.isSuccessful
            val code = response.code
            // Closing releases the connection back to the client, because the body is not
            // consumed.
            response.close()

            // A 403 or 404 still proves the server answered, so it counts as reachable. A 404
            // after 150 ms shows success with "150ms", while a 500 shows failure with its code.
            if (isSuccess || code == 404 || code == 403) {
                CheckResult(true, "连接成功 (${elapsedMs}ms)", elapsedMs)
            } else {
                CheckResult(false, "连接失败 (HTTP $code)", -1)
            }
        } catch (e: Exception) {
            // DNS errors, timeouts and TLS errors all end here; the text embeds the exception
            // message.
            CheckResult(false, "连接失败: ${e.message}", -1)
        }
    }

    /**
     * 检测互联网可达性（百度→淘宝→腾讯 依次尝试）
     */
    private suspend fun checkReachability(): CheckResult {
        // Sites are tried in order and the first 2xx answer wins; a non-2xx reply or an exception
        // moves on, so three timeouts in a row take about 30 s.
        val fallbackUrls = listOf(
            "https://www.baidu.com",
            "https://www.taobao.com",
            "https://www.qq.com"
        )
        for (url in fallbackUrls) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (Android)")
                    .addHeader("Cache-Control", "no-cache")
                    .build()

                val startTime = System.currentTimeMillis()
                val response = okHttpClient.newCall(request).execute()
                val elapsedMs = System.currentTimeMillis() - startTime

                val isSuccess = response.isSuccessful
                response.close()

                if (isSuccess) {
                    return CheckResult(true, "连接成功 (${elapsedMs}ms)", elapsedMs)
                }
            } catch (e: Exception) {
                // 失败时尝试下一个地址
            }
        }
        // Reached only when none of the three sites returned a 2xx reply.
        return CheckResult(false, "无法连接到互联网", -1)
    }

    private fun showResult(statusView: TextView, iconView: ImageView, result: CheckResult) {
        // Results always show the icon, unlike the pending reset, which hides it.
        setStatus(statusView, iconView, result.message, result.success, true)
    }

    private fun setStatus(statusView: TextView, iconView: ImageView, text: String, isSuccess: Boolean, showIcon: Boolean) {
        // The text colour follows isSuccess: green for success, red otherwise.
        statusView.text = text
        statusView.setTextColor(
            if (isSuccess) {
                androidx.core.content.ContextCompat.getColor(this@NetworkCheckActivity, R.color.green)
            } else {
                androidx.core.content.ContextCompat.getColor(this@NetworkCheckActivity, R.color.red)
            }
        )

        // 更新图标
        if (showIcon) {
            iconView.visibility = View.VISIBLE
            iconView.setImageResource(
                if (isSuccess) R.drawable.ic_check_success else R.drawable.ic_check_fail
            )
        } else {
            iconView.visibility = View.GONE
        }
    }

    override fun isUseEventBus() = false

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any running check when the screen is destroyed, including when it closes by a
        // path other than the back icon.
        checkJob?.cancel()
    }

    /**
     * responseTime holds the elapsed milliseconds on success and -1 on every failure path.
     */
    private data class CheckResult(
        val success: Boolean,
        val message: String,
        val responseTime: Long
    )
}
