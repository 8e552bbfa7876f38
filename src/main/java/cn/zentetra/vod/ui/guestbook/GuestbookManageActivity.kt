/*
 * Shows the user's list of "want to see" requests, fetched from VodApi.getMyWantSee, and opens
 * GuestbookDetailActivity when an entry or its detail button is tapped. initView sets up the
 * RecyclerView, back button, empty-state views and swipe-to-refresh. loadGuestbooks reads
 * refreshLayout, emptyStateView and rvMyGuestbook, so those must be assigned before any load runs.
 * Each load stops the refresh spinner, whether it succeeds or fails. On success the adapter's data
 * is replaced and either the list or the empty state is shown. The status bar style is applied
 * again on resume and on configuration change so it follows night mode.
 */
package cn.zentetra.vod.ui.guestbook

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.session.DrawableUtil
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.ApiGuard.isUnavailable
import com.bumptech.glide.request.RequestOptions
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.Page
import cn.zentetra.vod.bean.WantSeeMyItem
import com.blankj.utilcode.util.BarUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import api.VodApi
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import exception.ApiException
import kotlinx.android.synthetic.main.activity_guestbook_manage.*

/**
 * 我的想看
 *
 * 列表展示
 * 空状态 + 刷新
 * 跳转到详情页 GuestbookDetailActivity
 */
class GuestbookManageActivity : BaseActivity() {
    companion object {
        fun open(context: Context) {
            val intent = Intent(context, GuestbookManageActivity::class.java)
            context.startActivity(intent)
        }
    }

    // Assigned in initView; reading it before that throws UninitializedPropertyAccessException.
    lateinit var emptyTextView: TextView
    lateinit var emptyStateView: View
    // Created on first access, so initView and the load callbacks share this one instance.
    private val adapter by lazy { GuestbookAdapter() }

    override fun getLayoutResID(): Int = R.layout.activity_guestbook_manage

    override fun initData() {
        super.initData()
        // loadGuestbooks reads refreshLayout, which is a lateinit set in initView.
        loadGuestbooks()
    }

    override fun initView() {
        super.initView()
        applyStatusBarStyle()

        rvMyGuestbook.layoutManager = LinearLayoutManager(this)
        rvMyGuestbook.adapter = adapter
        ivBack.setOnClickListener {
            finish()
        }
        // The empty-state layout is part of this activity's layout, and its text is replaced here.
        emptyStateView = findViewById(R.id.layoutEmptyState)
        emptyTextView = emptyStateView.findViewById(R.id.tvEmptyText)
        emptyTextView.text = "暂无想看记录，求片入口可提交留言"

        // 下拉刷新
        refreshLayout = findViewById(cn.zhuzhumeiju.android.R.id.refreshLayout)
        refreshLayout.setColorSchemeColors(DrawableUtil.getThemeColor(this))
        // A pull reloads the same first page and replaces the whole list.
        refreshLayout.setOnRefreshListener {
            loadGuestbooks()
        }

        this.adapter.setOnItemClickListener { adapter1, view, position ->
            val item = adapter.getItem(position) ?: return@setOnItemClickListener
            GuestbookDetailActivity.launch(this, item.id)
        }
    }

    lateinit var refreshLayout: SwipeRefreshLayout

    fun loadGuestbooks() {
        val service = RetrofitManager.createJsonService(VodApi::class.java)
        // When the service is unavailable, only the spinner is stopped, and whatever the list
        // showed before stays on screen.
        if (isUnavailable(service)) { refreshLayout.isRefreshing = false; return }
        RequestSubscriber.subscribeForActivity(
            this,
            service.getMyWantSee(page = 1, pageSize = 80),
            object : ApiCallback<Page<WantSeeMyItem>>() {
                override fun onSuccess(data: Page<WantSeeMyItem>) {
                    refreshLayout.isRefreshing = false
                    // A null list counts as empty, so the empty state is shown instead of a blank
                    // list.
                    val list = data.list ?: emptyList()
                    // setNewData replaces the data instead of appending, so repeated refreshes
                    // never duplicate rows.
                    adapter.setNewData(list)
                    if (list.isEmpty()) {
                        emptyStateView.visibility = View.VISIBLE
                        rvMyGuestbook.visibility = View.GONE
                    } else {
                        emptyStateView.visibility = View.GONE
                        rvMyGuestbook.visibility = View.VISIBLE
                    }
                }

                override fun onError(e: ApiException) {
                    refreshLayout.isRefreshing = false
                    // The list is left unchanged on error, and a generic message is used when the
                    // exception has none.
                    ToastUtils2.showShort(this@GuestbookManageActivity, e.message ?: "加载失败")
                }
            }
        )
    }

    fun applyStatusBarStyle() {
        val nightMode =
            resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
        // This is true for every mode except an explicit night mode, including an undefined one;
        // true sets the light-status-bar flag, which draws dark icons.
        val lightIcons = nightMode != android.content.res.Configuration.UI_MODE_NIGHT_YES
        BarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_ai_header_bg))
        BarUtils.setStatusBarLightMode(this, lightIcons)
        val decorView = window.decorView
        // The flags are read, changed and written back, so only the light-status-bar bit is
        // toggled and the other system UI flags are kept.
        var flags = decorView.systemUiVisibility
        flags = if (lightIcons) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        decorView.systemUiVisibility = flags
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ai_header_bg)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_system_bar)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // A night-mode switch changes uiMode, so the icon style is worked out again.
        applyStatusBarStyle()
    }

    override fun onResume() {
        super.onResume()
        // Applied again on every return to the screen, so any bar changes made while away are
        // overwritten.
        applyStatusBarStyle()
    }

    // ==================== Adapter ====================

    inner class GuestbookAdapter : BaseQuickAdapter<WantSeeMyItem, BaseViewHolder>(R.layout.item_my_guestbook) {
        /**
         * Rows are recycled, so each branch below sets the colour, background and visibility
         * explicitly, and no state from a previously bound row is left behind.
         */
        override fun convert(helper: BaseViewHolder, item: WantSeeMyItem) {
            // 1. 片名
            val title = item.title?.takeIf { !it.isBlank() } ?: "未填写片名"
            helper.setText(cn.zhuzhumeiju.android.R.id.tvTitle, title)

            // 2. 原始需求
            helper.setText(cn.zhuzhumeiju.android.R.id.tvContent, item.content)

            // 3. 状态文字
            helper.setText(cn.zhuzhumeiju.android.R.id.tvStatus, item.statusText)

            // 4. 提交时间
            helper.setText(cn.zhuzhumeiju.android.R.id.tvTime, item.createdAt ?: "")

            // 5. 积分金额
            helper.setText(cn.zhuzhumeiju.android.R.id.tvPoints, item.goldPaid.toString())

            // 客户端换肤：处理状态标签、积分文字、回复预览和详情按钮
            val h = DrawableUtil.getThemeColor(mContext)
            val btnStatus = helper.getView<TextView>(cn.zhuzhumeiju.android.R.id.tvStatus)
            // 积分金额颜色
            helper.getView<TextView>(cn.zhuzhumeiju.android.R.id.tvPoints).setTextColor(h)
            // 回复预览颜色
            helper.getView<TextView>(R.id.tvReplyPreview).setTextColor(h)
            helper.getView<TextView>(R.id.btnDetail).background = DrawableUtil.createRoundedBackground(mContext, 16f)

            // 6. 状态背景色
            when (item.status) {
                // Status codes 1, 2 and 3 each get their own background and text colour; any other
                // value falls through to the generic tag background with white text.
                1 -> {
                    btnStatus.setBackgroundResource(R.drawable.bg_button_secondary)
                    btnStatus.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_secondary))
                }
                2 -> {
                    btnStatus.background = DrawableUtil.createRoundedBackground(mContext, 4f)
                    btnStatus.setTextColor(Color.WHITE)
                }
                3 -> {
                    btnStatus.setBackgroundResource(R.drawable.bg_button_secondary)
                    btnStatus.setTextColor(ContextCompat.getColor(mContext, R.color.red))
                }
                else -> {
                    btnStatus.setBackgroundResource(R.drawable.bg_status_tag)
                    btnStatus.setTextColor(Color.WHITE)
                }
            }

            // 7. 官方回复预览，有回复时显示
            val tvReplyPreview = helper.getView<TextView>(R.id.tvReplyPreview)
            // A null or blank note hides the preview, so a recycled row never shows an old reply.
            if (!item.processNote.isNullOrBlank()) {
                tvReplyPreview.visibility = View.VISIBLE
                tvReplyPreview.text = "官方回复：${item.processNote}"
            } else {
                tvReplyPreview.visibility = View.GONE
            }

            // 8. 封面图（彩色占位）
            val ivCover = helper.getView<ImageView>(cn.zhuzhumeiju.android.R.id.ivVideoCover)
            // The background is set before any load, so the colour shows behind the image and
            // while it loads.
            ivCover.setBackgroundResource(R.drawable.bg_yellow)
            // The URL is trimmed and null becomes empty; for example, "  " becomes "" and no
            // request is made.
            val coverUrl = item.filmCover?.trim() ?: ""
            if (coverUrl.isNotEmpty()) {
                val reqOpts = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.bg_yellow)
                    .error(R.drawable.bg_yellow)
                Glide.with(mContext)
                    .load(coverUrl)
                    .apply(reqOpts)
                    .into(ivCover)
            } else {
                // Clearing cancels any pending load on this recycled view, so an image from an
                // earlier row cannot arrive late; the transparent image then lets the background
                // show.
                Glide.with(mContext).clear(ivCover)
                ivCover.setImageResource(android.R.color.transparent)
            }

            // 9. 点击查看详情
            helper.getView<View>(R.id.btnDetail).setOnClickListener {
                // This opens the same detail screen as tapping the row, using the item captured
                // for this bind.
                GuestbookDetailActivity.launch(this@GuestbookManageActivity, item.id)
            }

            // 10. 隐藏删除按钮
            helper.getView<View>(R.id.btnDelete).visibility = View.GONE
        }
    }

}
