/*
 * Lists the user's feedback records with pull-to-refresh, an empty-state panel and a link into
 * FeedbackDetailActivity. initData loads the remote type names first, then always calls
 * loadFeedbacks, whether that request succeeds or fails. A refresh resets page to 1 and calls
 * loadFeedbacks again, while the loading flag keeps two list requests from running at once.
 * FeedbackAdapter renders each row through translateType, so rows drawn before the type names
 * arrive are redrawn afterwards. applySystemBars recolours the status and navigation bars when the
 * view is set up, on configuration changes and on resume.
 */
package cn.zentetra.vod.ui.feedback

import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import api.VodApi
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.ApiGuard
import app.session.DrawableUtil
import app.session.RetrofitManager
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.NewFeedback
import cn.zentetra.vod.bean.Page
import com.bumptech.glide.Glide
import com.blankj.utilcode.util.BarUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import exception.ApiException
import com.bumptech.glide.request.RequestOptions

class FeedbackManageActivity : BaseActivity() {

    /**
     * Set before a list request starts and cleared on every exit path: guard failure, success and
     * error. If a path left it set, every later refresh would be ignored.
     */
    private var loading = false

    // 动态类型名称缓存：code → name（如 mismatch → 音画不同步）
    private var remoteTypeNames: Map<String, String> = emptyMap()

    companion object {
        // 本地 fallback
        private val typeLabels = mapOf(
            "mismatch" to "音画不同步",
            "av_sync"  to "音视频不同步",
            "subtitle" to "字幕问题",
            "lag"      to "卡顿",
            "picture"  to "画质问题",
            "other"    to "其他",
        )
    }

    private lateinit var refreshLayout: SwipeRefreshLayout
    /**
     * Created lazily on first use, which is in initView, where it is attached to the RecyclerView.
     */
    private val adapter: FeedbackAdapter by lazy { FeedbackAdapter() }

    private lateinit var layoutEmptyState: View
    private lateinit var tvEmptyText: TextView

    override fun getLayoutResID() = R.layout.activity_feedback_manage

    override fun initData() {
        super.initData()
        // The chained loadFeedbacks touches refreshLayout and layoutEmptyState, so initView must
        // have assigned those lateinit fields before the responses arrive.
        loadFeedbackTypes()
    }

    override fun initView() {
        super.initView()
        applySystemBars()

        // 设置 RecyclerView
        findViewById<RecyclerView>(R.id.rvMyFeedback).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvMyFeedback).adapter = adapter

        // 设置返回按钮
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        // 初始化空状态视图
        layoutEmptyState = findViewById(R.id.layoutEmptyState)
        tvEmptyText = layoutEmptyState.findViewById(R.id.tvEmptyText)
        tvEmptyText.text = "暂无反馈记录，播放页可提交问题反馈"

        // 设置 SwipeRefreshLayout
        refreshLayout = findViewById(cn.zhuzhumeiju.android.R.id.refreshLayout)
        refreshLayout.setColorSchemeColors(DrawableUtil.getThemeColor(this@FeedbackManageActivity))
        // A refresh always reloads from page 1 and replaces the list shown.
        refreshLayout.setOnRefreshListener {
            page = 1
            loadFeedbacks()
        }

        // 设置列表项点击事件
        adapter.setOnItemClickListener { _, _, position ->
            val feedback = adapter.getItem(position) ?: return@setOnItemClickListener
            // getItem can return null for a position with no item; that click is ignored.
            FeedbackDetailActivity.launch(this, feedback.id)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The night-mode bit can change with the configuration, so the bar colours and icon mode
        // are recomputed.
        applySystemBars()
    }

    override fun onResume() {
        super.onResume()
        applySystemBars()
    }

    // ── 数据加载 ──────────────────────────────────────────────────────────

    private fun loadFeedbackTypes() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(api)) return
        RequestSubscriber.subscribeForActivity(this, api.getFeedbackTypes(), object : ApiCallback<List<NewFeedback.FeedbackType>>() {
            override fun onSuccess(data: List<NewFeedback.FeedbackType>) {
                remoteTypeNames = data.associate { it.code to it.name }
                // Rows already bound are redrawn so their type text switches from local labels to
                // the remote names.
                adapter.notifyDataSetChanged()   // 类型名加载后重新渲染
                loadFeedbacks()
            }

            override fun onError(e: ApiException) {
                // The list is loaded even without remote names; rows then use the local labels or
                // raw codes.
                loadFeedbacks()
            }
        })
    }

    /**
     * Sent as the page number for getMyFeedback; the refresh listener resets it to 1.
     */
    private var page = 1

    private fun loadFeedbacks() {
        // A call made while a request is in flight returns without effect, so repeated refresh
        // gestures do not stack requests.
        if (loading) return
        loading = true
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        // The refresh spinner is stopped here too, otherwise it would keep spinning with no
        // request running.
        if (ApiGuard.isUnavailable(api)) {
            loading = false
            refreshLayout.isRefreshing = false
            return
        }
        // Each call fetches 50 entries of the current page.
        RequestSubscriber.subscribeForActivity(this, api.getMyFeedback(page, 50), object : ApiCallback<Page<NewFeedback.Item>>() {
            override fun onSuccess(data: Page<NewFeedback.Item>) {
                loading = false
                refreshLayout.isRefreshing = false
                // A null list is treated as empty, so the empty-state panel appears instead of the
                // RecyclerView.
                val list = data.list ?: emptyList()
                // setNewData replaces all rows rather than appending them.
                adapter.setNewData(list)
                showEmptyState(list.isEmpty())
            }

            override fun onError(e: ApiException) {
                loading = false
                refreshLayout.isRefreshing = false
            }
        })
    }

    // ── Adapter ───────────────────────────────────────────────────────────

    inner class FeedbackAdapter : BaseQuickAdapter<NewFeedback.Item, BaseViewHolder>(R.layout.item_my_feedback) {

        /**
         * Binds one row; views are recycled, so every branch below sets both background and text
         * colour, or both visibility and content, to overwrite what a previous item left behind.
         */
        override fun convert(helper: BaseViewHolder, item: NewFeedback.Item) {
            val type = item.feedbackType
            val status = item.status
            val statusLabel = item.statusLabel

            val filmName = item.filmName

            helper
                .setText(cn.zhuzhumeiju.android.R.id.tvTitle, filmName.ifBlank { "未关联影片" })
                .setText(cn.zhuzhumeiju.android.R.id.tvType, translateType(type))
                .setText(cn.zhuzhumeiju.android.R.id.tvStatus, statusLabel)
                .setText(cn.zhuzhumeiju.android.R.id.tvTime, item.createdAt)
                .setText(cn.zhuzhumeiju.android.R.id.tvContent, item.content)

            // The theme colour is used for the reply preview text and, through the themed
            // drawables, for the detail button and status tag.
            val themeColor = DrawableUtil.getThemeColor(mContext)
            val tvStatus = helper.getView<TextView>(cn.zhuzhumeiju.android.R.id.tvStatus)
            val btnDetail = helper.getView<TextView>(R.id.btnDetail)
            btnDetail.background = DrawableUtil.getThemeRoundDrawable(mContext, 15f)
            helper.getView<TextView>(R.id.tvReplyPreview).setTextColor(themeColor)

            // Status 2 gets the theme-coloured rounded tag with white text, status 1 the secondary
            // style, and any other value the default tag with white text.
            when (status) {
                2 -> {
                    tvStatus.background = DrawableUtil.getThemeRoundDrawable(mContext, 4f)
                    tvStatus.setTextColor(Color.WHITE)
                }
                1 -> {
                    tvStatus.setBackgroundResource(R.drawable.bg_button_secondary)
                    tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_secondary))
                }
                else -> {
                    tvStatus.setBackgroundResource(R.drawable.bg_status_tag)
                    tvStatus.setTextColor(Color.WHITE)
                }
            }

            val ivVideoCover = helper.getView<ImageView>(cn.zhuzhumeiju.android.R.id.ivVideoCover)
            ivVideoCover.setBackgroundResource(R.drawable.bg_yellow)
            val cover = item.filmCoverOrNull
            if (cover != null && !cover.isBlank()) {
                Glide.with(mContext)
                    .load(cover)
                    .apply(
                        RequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.bg_yellow)
                            .error(R.drawable.bg_yellow)
                    )
                    .into(ivVideoCover)
            } else {
                // Clearing cancels any Glide load still targeting this recycled view, so a
                // previous row's cover cannot appear on a row without a cover.
                Glide.with(mContext).clear(ivVideoCover)
                ivVideoCover.setImageResource(android.R.color.transparent)
            }

            val tvReplyPreview = helper.getView<TextView>(R.id.tvReplyPreview)
            val adminReply = item.adminReplyOrNull
            // The preview is shown only for a non-blank reply, prefixed with a fixed label;
            // otherwise it is gone so no text from a recycled row remains.
            if (!adminReply.isNullOrBlank()) {
                tvReplyPreview.visibility = View.VISIBLE
                tvReplyPreview.text = "官方回复：$adminReply"
            } else {
                tvReplyPreview.visibility = View.GONE
            }

            // Besides a click on the row itself, this button also opens the detail screen for the
            // same item id.
            helper.getView<View>(R.id.btnDetail).setOnClickListener {
                FeedbackDetailActivity.launch(this@FeedbackManageActivity, item.id)
            }
        }
    }

    // ── 工具 ──────────────────────────────────────────────────────────────

    private fun translateType(code: String) = remoteTypeNames[code] ?: typeLabels[code] ?: code

    /**
     * Gives both bars fixed colours and picks dark status-bar icons in light mode and light icons
     * in night mode.
     */
    private fun applySystemBars() {
        // Light is anything other than UI_MODE_NIGHT_YES, so an undefined night mode counts as
        // light.
        val isAndroidLight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES

        val surfaceColor = ContextCompat.getColor(this, R.color.color_ai_header_bg)

        BarUtils.setStatusBarColor(this, surfaceColor)
        BarUtils.setStatusBarLightMode(this, isAndroidLight)
        window.decorView.let { decorView ->
            val visibility = decorView.systemUiVisibility
            // Only the light-status-bar bit changes: OR sets it, and AND with its inverse clears
            // it, so all other flags keep their values.
            decorView.systemUiVisibility = if (isAndroidLight) {
                visibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                visibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
        // The colour is also written straight to the window after the BarUtils call, so both paths
        // agree on the same value.
        window.statusBarColor = surfaceColor
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_system_bar)
    }

    /**
     * Exactly one of the empty-state panel and the RecyclerView is visible at a time.
     */
    private fun showEmptyState(show: Boolean) {
        if (show) {
            layoutEmptyState.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvMyFeedback).visibility = View.GONE
        } else {
            layoutEmptyState.visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvMyFeedback).visibility = View.VISIBLE
        }
    }
}
