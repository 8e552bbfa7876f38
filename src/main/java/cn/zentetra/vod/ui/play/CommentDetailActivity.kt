/*
 * Shows one video's comment thread: it reads a video id plus an optional highlight id, parent id
 * and message id from the intent, loads the video summary and ten-item pages of comments, and lets
 * the user post comments and replies, vote, copy, report and delete. Every network call builds a
 * VodApi service through RetrofitManager, returns early when ApiGuard.isBlocked says so, and runs
 * through RequestSubscriber.subscribeForActivity. Changes that succeed set page back to 1 and
 * reload from the server. replyToComment fills the reply-state fields before showCommentDialog
 * reads them, and dismissing the dialog clears them. pendingCommentId carries a new comment's id
 * into the next first-page load so that thread is expanded and scrolled to. The inner
 * CommentListAdapter sends row taps back to the activity's methods.
 */
package cn.zentetra.vod.ui.play

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import api.VodApi
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.CommentBean
import cn.zentetra.vod.bean.CommentReportTypeDto
import cn.zentetra.vod.bean.MarkMessagesReadBody
import cn.zentetra.vod.bean.MovieCommentPostData
import cn.zentetra.vod.bean.Page
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.netservice.dto.CommentReactionBody
import cn.zentetra.vod.netservice.dto.CommentReportBody
import cn.zentetra.vod.netservice.dto.MovieCommentCreateBody
import cn.zentetra.vod.ui.login.LoginActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import exception.ApiException
import graphics.ScreenUtils
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.net.callback.LoadingSubscriber
import app.config.ThemeUtils
import app.session.AiReplyPoller
import app.session.BindPromptDialog
import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession
import util.initPageState

/**
 * initListener reads lateinit views, so it relies on initView having bound them first; otherwise
 * the first listener call throws UninitializedPropertyAccessException.
 */
class CommentDetailActivity : BaseActivity() {

    /**
     * The first access happens in initView before the intent extras are read, so this apply block
     * stores -1; initView sets the real id again once the extras are known.
     */
    private val commentAdapter: CommentListAdapter by lazy {
        CommentListAdapter(mActivity).apply {
            setHighlightPosition(highlightCommentId)
        }
    }

    /**
     * Assigned in initView with findViewById; reading any of these views before that throws.
     */
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var rvComments: RecyclerView
    
    private lateinit var ivBack: ImageView
    private lateinit var ivVideoCover: ImageView
    private lateinit var tvVideoTitle: TextView
    private lateinit var tvVideoDesc: TextView
    private lateinit var btnPlayVideo: TextView
    private lateinit var videoPreviewContainer: View
    private lateinit var btComment: TextView
    private lateinit var clCommentInput: ConstraintLayout

    // 数据
    private var vodId = 0
    /**
     * A comment id taken from the intent, where -1 means none; only values above 0 trigger
     * scrolling after a first-page load.
     */
    private var highlightCommentId = -1
    /**
     * When above 0, scrollToHighlightedComment looks for this top-level comment instead of
     * highlightCommentId and expands its replies.
     */
    private var parentCommentId = -1
    /**
     * Marked read once in initView, and only when it is not blank.
     */
    private var ucMessageItemId: String? = null
    /**
     * Stays null until loadVodInfo succeeds; the play button shows a toast while it is null.
     */
    private var currentVod: VodBean? = null
    /**
     * The 1-based page number that loadComments sends. The scroll listener raises it, a refresh
     * sets it to 1, and a failed later page lowers it again.
     */
    private var page = 1
    /**
     * The comment id to expand and scroll to after the next first-page load; 0 means none, and
     * that load resets it to 0.
     */
    private var pendingCommentId: Long = 0

    /**
     * Passed as the sort argument of getCommentList on every page request.
     */
    private var sortOrder = "hot" // 排序方式

    /**
     * Polls AI reply tasks started by a successful post; cancel is called in onDestroy so the poll
     * callbacks stop with the screen.
     */
    private val requestManager = AiReplyPoller()

    override fun getLayoutResID(): Int = R.layout.activity_comment_detail

    override fun onDestroy() {
        requestManager.cancel()
        super.onDestroy()
    }

    /**
     * Only attaches click handlers; the lists and data loads are wired in initView.
     */
    override fun initListener() {
        super.initListener()

        ivBack.setOnClickListener { finish() }

        // Without a loaded VodBean there is nothing to play, so the user gets a toast instead.
        btnPlayVideo.setOnClickListener {
            currentVod?.let { PlayActivity.start(it) }
                ?: ToastUtils2.showShort(this, "视频信息获取失败")
        }

        // 输入框点击弹出评论对话框
        clCommentInput.setOnClickListener {
            onCommentInputClick()
        }

        // The input row and the send button share the same path: a login check, then the comment
        // dialog.
        btComment.setOnClickListener {
            onCommentButtonClick()
        }

    }

    /**
     * Binds the views, reads and checks the extras, then starts three independent requests: mark
     * the message read, load the video summary, load the first comment page.
     */
    override fun initView() {
        super.initView()

        initPageState()

        refreshLayout = findViewById(R.id.refresh_layout)
        rvComments = findViewById(R.id.rv_comments)

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        ivVideoCover = findViewById(R.id.iv_video_cover)
        tvVideoTitle = findViewById(R.id.tv_video_title)
        tvVideoDesc = findViewById(R.id.tv_video_desc)
        btnPlayVideo = findViewById(R.id.btn_play_video)
        videoPreviewContainer = findViewById(R.id.video_preview_container)
        btComment = findViewById(R.id.bt_comment)
        clCommentInput = findViewById(R.id.cl_comment_input)
        
        rvComments.layoutManager = LinearLayoutManager(this)
        // This is the first access to commentAdapter, so the lazy initializer runs here.
        rvComments.adapter = commentAdapter

        // 获取传递的参数
        vodId = intent.getIntExtra("vod_id", 0)
        // Falls back to -1 when the extra is absent, which every later check treats as no
        // highlight.
        highlightCommentId = intent.getIntExtra("highlight_comment_id", -1)
        parentCommentId = intent.getIntExtra("parent_comment_id", -1)
        ucMessageItemId = intent.getStringExtra("uc_message_item_id")

        Log.d("CommentDetail", "初始化参数: vodId=$vodId, highlightCommentId=$highlightCommentId, parentCommentId=$parentCommentId, ucMessageItemId=$ucMessageItemId")

        // A missing vod_id arrives as 0; the screen closes before any request is built with it.
        if (vodId <= 0) {
            Log.e("CommentDetail", "无效的视频ID: $vodId")
            ToastUtils2.showShort(this, "无效的视频ID")
            finish()
            return
        }

        // 设置高亮评论ID到适配器
        commentAdapter.setHighlightPosition(highlightCommentId)

        // 初始隐藏视频信息区域，等加载完成后再显示
        videoPreviewContainer.visibility = View.GONE

        // A pull resets paging and replaces the list with page 1.
        refreshLayout.setOnRefreshListener { onRefreshComments() }
        // Scrolling to the end of a full last page loads the next page.
        rvComments.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loads more only when scrolling down at the bottom and the adapter holds at least
                // page × 10 items, meaning the last page came back full. For example, 20 items on
                // page 2 ask for page 3, while 17 items stop there. Right after page++ the count
                // falls below the new product (20 < 30), so further scroll events send no repeat
                // request until page 3 arrives.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && commentAdapter.data.size >= page * 10) {
                    page++
                    loadComments()
                }
            }
        })

        // 若有 App 消息 id，则标记已读（忽略失败）
        ucMessageItemId?.takeIf { it.isNotBlank() }?.let { markMessageRead(it) }

        // 加载视频信息
        loadVodInfo()

        // 加载评论列表
        loadComments()

    }

    /**
     * 输入框点击 - 弹出评论对话框
     */
    private fun onCommentInputClick() {
        // Opening the dialog needs only a session; postNewComment and postReplyComment check
        // hasAccessToken again before they send anything.
        if (!UserSession.hasSession()) {
            LoginActivity.start()
            return
        }
        showCommentDialog()
    }

    /**
     * 评论按钮点击 - 弹出评论对话框
     */
    private fun onCommentButtonClick() {
        // Same gate as onCommentInputClick, so both entry points behave alike.
        if (!UserSession.hasSession()) {
            LoginActivity.start()
            return
        }
        showCommentDialog()
    }

    /**
     * 下拉刷新评论
     */
    private fun onRefreshComments() {
        // loadComments also resets page when refresh is true; setting it here as well keeps the
        // two in step.
        page = 1
        loadComments(refresh = true)
    }

    /**
     * Sends one reaction for a top-level comment and then reloads page 1, so the counts shown come
     * from the server rather than from local updates.
     */
    private fun voteComment(commentId: Int, position: Int, type: String) {
        // Voting needs an access token, which is a stricter check than the session test used for
        // opening the dialog.
        if (!UserSession.hasAccessToken()) {
            ToastUtils2.showShort(this, "请先登录（需用户中心账号）")
            LoginActivity.start()
            return
        }
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        // When the guard blocks the service, the method returns with no toast and no request.
        if (ApiGuard.isBlocked(api)) {
            return
        }
        // Only "down" maps to -1; "up" and any other string map to +1.
        val voteDelta = if (type == "down") -1 else 1
        RequestSubscriber.subscribeForActivity(
            this,
            api.reactToComment(commentId, CommentReactionBody(voteDelta)),
            object : LoadingSubscriber<Any?>(this) {
                override fun onSuccess(data: Any?) {
                    // Page 1 replaces the whole list, so the voted comment shows its new count.
                    page = 1
                    loadComments(refresh = true)
                    ToastUtils2.showShort(this@CommentDetailActivity, "操作成功")
                }

                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(this@CommentDetailActivity, "操作失败: ${e.message}")
                }
            }
        )
    }
    
    /**
     * 标记单条 App 消息已读
     */
    private fun markMessageRead(id: String) {
        // With no session the call is skipped, and a failure is only logged, so reading the
        // comments never depends on this request.
        if (!UserSession.hasSession()) return
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return
        
        RequestSubscriber.subscribeForActivity(
            this,
            api.markMessagesRead(MarkMessagesReadBody(listOf(id))),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) {
                    Log.d("CommentDetail", "消息 $id 已标记为已读")
                }
                override fun onError(e: ApiException) {
                    Log.e("CommentDetail", "标记消息已读失败: ${e.message}")
                }
            }
        )
    }
    
    /**
     * 举报评论
     */
    private fun reportComment(commentId: Int) {
        // Works in two requests: it fetches the report types, builds a bottom sheet from them, and
        // its submit button sends the report.
        if (!UserSession.hasAccessToken()) {
            ToastUtils2.showShort(this, "请先登录（需用户中心账号）")
            LoginActivity.start()
            return
        }
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return
        
        // 先获取举报类型
        RequestSubscriber.subscribeForActivity(
            this,
            api.getCommentReportTypes("comment"),
            object : LoadingSubscriber<List<CommentReportTypeDto>>(this) {
                override fun onSuccess(data: List<CommentReportTypeDto>) {
                    // With no types there is nothing to choose from, so no sheet is shown.
                    if (data.isEmpty()) {
                        ToastUtils2.showShort(this@CommentDetailActivity, "暂无举报类型")
                        return
                    }
                    
                    // 显示举报类型选择对话框
                    val codes = data.map { it.code }
                    val names = data.map { it.name }
                    val themeColor = ThemeUtils.getThemeColor(this@CommentDetailActivity)
                    // The click listeners and the submit handler capture this local; it starts on
                    // the first type.
                    var selectedIndex = 0
                    
                    val dialog = BottomSheetDialog(this@CommentDetailActivity)
                    val view = layoutInflater.inflate(R.layout.dialog_comment_report_bottom_sheet, null)
                    
                    val typeGrid = view.findViewById<GridLayout>(R.id.grid_report_types)
                    val reasonInput = view.findViewById<EditText>(R.id.et_report_reason)
                    val cancelBtn = view.findViewById<TextView>(R.id.btn_report_cancel)
                    val submitBtn = view.findViewById<TextView>(R.id.btn_report_submit)
                    
                    // 提交按钮使用应用主题色
                    submitBtn.background = roundedDrawableFor(themeColor, 6f)
                    
                    // 8dp in pixels, truncated; at density 2.75 this gives 22.
                    val padding = (8 * resources.displayMetrics.density).toInt()
                    
                    // 动态添加类型选项
                    typeGrid.removeAllViews()
                    names.forEachIndexed { index, type ->
                        val textView = TextView(this@CommentDetailActivity).apply {
                            text = type
                            setTextColor(ContextCompat.getColor(context, R.color.color_text_primary))
                            textSize = 14f
                            setPadding(padding * 2, padding, padding * 2, padding)
                            // Each option gets its own StateListDrawable, so toggling isSelected
                            // on one does not change the others.
                            background = selectorDrawableFor(themeColor)
                            gravity = Gravity.CENTER
                            // Marks the first option as selected so the choice matches
                            // selectedIndex from the start.
                            isSelected = (index == selectedIndex)
                            // Width 0 with a column spec weighted 1f makes all grid columns share
                            // the width equally.
                            layoutParams = GridLayout.LayoutParams().apply {
                                width = 0
                                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                                setMargins(padding, padding, padding, padding)
                            }
                            // Rewrites isSelected on every child, so only one option shows the
                            // themed border at any time.
                            setOnClickListener {
                                selectedIndex = index
                                // Walks every grid child, so the old choice is cleared as the new
                                // one is set.
                                for (i in 0 until typeGrid.childCount) {
                                    typeGrid.getChildAt(i).isSelected = (i == selectedIndex)
                                }
                            }
                        }
                        typeGrid.addView(textView)
                    }
                    
                    cancelBtn.setOnClickListener { dialog.dismiss() }
                    submitBtn.setOnClickListener {
                        // A null text becomes an empty string, and spaces alone trim to empty, so
                        // both are rejected.
                        val reason = reasonInput.text?.toString()?.trim().orEmpty()
                        if (reason.isEmpty()) {
                            ToastUtils2.showShort(this@CommentDetailActivity, "请填写举报理由")
                            return@setOnClickListener
                        }
                        val reportType = codes[selectedIndex]
                        
                        RequestSubscriber.subscribeForActivity(
                            this@CommentDetailActivity,
                            api.reportComment(commentId, CommentReportBody(reportType, reason.take(500))),
                            object : LoadingSubscriber<Any?>(this@CommentDetailActivity) {
                                override fun onSuccess(data: Any?) {
                                    ToastUtils2.showShort(this@CommentDetailActivity, "举报成功")
                                    // The sheet closes only on success; after an error it stays
                                    // open so the user can submit again.
                                    dialog.dismiss()
                                }
                                override fun onError(e: ApiException) {
                                    ToastUtils2.showShort(this@CommentDetailActivity, "举报失败: ${e.message}")
                                }
                            }
                        )
                    }
                    
                    dialog.setContentView(view)
                    // Once shown, the sheet is expanded and the collapsed state is skipped, so the
                    // whole form is visible without dragging. design_bottom_sheet is the Material
                    // container id.
                    dialog.setOnShowListener {
                        val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
                        sheet?.let {
                            val behavior = BottomSheetBehavior.from(it)
                            behavior.state = BottomSheetBehavior.STATE_EXPANDED
                            behavior.setSkipCollapsed(true)
                        }
                    }
                    dialog.show()
                }
                
                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(this@CommentDetailActivity, "举报类型加载失败: ${e.message}")
                }
            }
        )
    }
    
    /**
     * 创建点击选中状态的Drawable
     */
    private fun selectorDrawableFor(themeColor: Int): android.graphics.drawable.StateListDrawable {
        val normalColor = ContextCompat.getColor(this, R.color.color_explore_button_surface)
        val dividerColor = ContextCompat.getColor(this, R.color.color_divider)
        
        // 选中状态的Drawable：背景浅色(surface) + 主题色边框
        val selectedDrawable = android.graphics.drawable.GradientDrawable().apply {
            setColor(normalColor) // 保持浅色背景不变
            setStroke(dpToPx(1.5f), themeColor) // 主题色边框
            cornerRadius = dpToPx(6f).toFloat()
        }
        
        // 未选中状态的Drawable：灰色边框
        val normalDrawable = android.graphics.drawable.GradientDrawable().apply {
            setColor(normalColor)
            setStroke(dpToPx(1f), dividerColor) // 灰色细边框
            cornerRadius = dpToPx(6f).toFloat()
        }
        
        // 创建状态列表
        return android.graphics.drawable.StateListDrawable().apply {
            // 选中状态
            addState(intArrayOf(android.R.attr.state_selected), selectedDrawable)
            // 默认状态（未选中）
            addState(intArrayOf(), normalDrawable)
        }
    }
    
    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel: 1.5dp at density 3 gives 4.5
     * + 0.5 = 5, and at density 2 gives 3.5 → 3.
     */
    private fun dpToPx(dp: Float): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    // 回复目标评论ID（用于二级评论回复）
    private var replyTargetId: Int = 0
    
    // 回复的目标用户名（用于显示）
    private var replyToName: String = ""
    
    // 被回复的评论ID
    private var replyCommentId: Int = 0

    private var mentionAi: Boolean = false

    /**
     * Runs when the dialog is dismissed and after a reply succeeds, so the next dialog opens as a
     * plain comment.
     */
    private fun resetReplyState() {
        replyCommentId = 0
        mentionAi = false
        replyTargetId = 0
        replyToName = ""
    }
    
    /**
     * Used for the report submit button; the radius goes through dpToPx, so it is rounded to whole
     * pixels.
     */
    private fun roundedDrawableFor(color: Int, radiusDp: Float) = android.graphics.drawable.GradientDrawable().apply {
        setColor(color)
        cornerRadius = dpToPx(radiusDp).toFloat()
    }
    
    /**
     * 滚动到高亮评论
     */
    private fun scrollToHighlightedComment() {
        // 有 parentCommentId 时滚动到主评论，并展开其二级评论
        if (parentCommentId > 0) {
            // Searches only the rows loaded so far; when the comment is not on the current pages,
            // nothing scrolls.
            val position = commentAdapter.data.indexOfFirst { it.id == parentCommentId }
            if (position >= 0) {
                // Posting defers the scroll until the RecyclerView has processed the data set by
                // setNewData.
                rvComments.post {
                    rvComments.scrollToPosition(position)
                    // A limit of 100 opens the thread, and notifyItemChanged rebinds the row so
                    // its replies are drawn.
                    commentAdapter.data[position].expandLimit = 100
                    commentAdapter.notifyItemChanged(position)
                    // 延迟 300ms 执行高亮动画
                    rvComments.postDelayed({ highlightItem(position) }, 300)
                }
            }
            // With a parent id the highlight id is not searched for at all.
            return
        }
        val position = commentAdapter.data.indexOfFirst { it.id == highlightCommentId }
        if (position >= 0) {
            // highlightItem only tints a row whose view holder exists, so it runs after the scroll
            // inside the same posted block.
            rvComments.post {
                rvComments.scrollToPosition(position)
                highlightItem(position)
            }
        }
    }
    
    /**
     * 显示评论对话框
     */
    private fun showCommentDialog() {
        // Declared before construction so the listener's onCancel can reach the dialog it belongs
        // to.
        var commentDialog: CommentDialog? = null
        
        // 根据回复状态设置标题和初始内容
        val title = if (replyTargetId > 0) {
            "回复 @$replyToName"
        } else {
            "发表评论"
        }
        
        // 如果是 AI 回复，初始内容为 "@AI "
        val initContent = when {
            // An AI mention wins over the reply prefix: replying to an AI-mention comment by
            // someone named Bob prefills "@AI ", not "回复 @Bob: ".
            mentionAi -> "@AI "
            replyTargetId > 0 -> "回复 @$replyToName: "
            else -> ""
        }
        
        commentDialog = CommentDialog(
            this,
            title,
            initContent,
            object : CommentDialog.CommentListener {
                override fun onCancel() {
                    // This closes the dialog with dismiss(), not cancel; the dismiss listener resets
                    // the reply state.
                    commentDialog?.dismiss()
                }

                override fun onSubmit(content: String) {
                    // Only a truly empty string is rejected here; text made of spaces passes and
                    // is trimmed when the request body is built.
                    if (content.isEmpty()) {
                        ToastUtils2.showShort(this@CommentDetailActivity, "评论不能为空")
                        return
                    }
                    // replyTargetId, set earlier by replyToComment, decides whether this becomes a
                    // reply or a top-level comment.
                    if (replyTargetId > 0) {
                        // 回复评论
                        postReplyComment(content, replyTargetId, this)
                    } else {
                        // 发表主评论
                        postNewComment(content, this)
                    }
                }

                override fun onPreview(message: String) {
                    ToastUtils2.showShort(this@CommentDetailActivity, message)
                }
            }
        )
        
        // 设置关闭监听，重置回复状态（取消按钮只调用 dismiss）
        commentDialog.setOnDismissListener {
            resetReplyState()
        }
        
        // The dialog is built fresh for each open, so the title and prefill always reflect the
        // current reply state.
        commentDialog.show()
    }
    
    /**
     * The action sheet for top-level comments. Ownership is decided by comparing the signed-in
     * user id and the comment's user id as strings, and it picks between Delete and Report.
     */
    private fun showCommentActionsMenu(bean: CommentBean, position: Int) {
        val userInfo = UserSession.userInfo
        val currentUserId = userInfo?.id?.toString() ?: ""
        val isOwnComment = currentUserId == bean.userId.toString()

        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_comment_actions, null)
        
        val btnReply = view.findViewById<TextView>(R.id.btnActionReply)
        val btnCopy = view.findViewById<TextView>(R.id.btnActionCopy)
        val btnReport = view.findViewById<TextView>(R.id.btnActionReport)
        val btnDelete = view.findViewById<TextView>(R.id.btnActionDelete)
        // The divider is shown and hidden together with the Delete button.
        val dividerDelete = view.findViewById<View>(R.id.dividerDelete)

        // 回复按钮
        btnReply.setOnClickListener {
            // The sheet is dismissed before the reply dialog opens, so the two never stack.
            dialog.dismiss()
            replyToComment(bean)
        }

        // 复制按钮
        btnCopy.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the comment text as plain text under the label "评论".
            val clip = ClipData.newPlainText("评论", bean.content)
            clipboard.setPrimaryClip(clip)
            ToastUtils2.showShort(this, "已复制评论内容")
            dialog.dismiss()
        }

        // 根据是否是自己的评论显示举报或删除
        if (isOwnComment) {
            btnReport.visibility = View.GONE
            btnDelete.visibility = View.VISIBLE
            dividerDelete.visibility = View.VISIBLE
            btnDelete.setOnClickListener {
                dialog.dismiss()
                deleteComment(bean.id, position)
            }
        } else {
            btnReport.visibility = View.VISIBLE
            btnDelete.visibility = View.GONE
            dividerDelete.visibility = View.GONE
            btnReport.setOnClickListener {
                dialog.dismiss()
                reportComment(bean.id)
            }
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * The same sheet layout as showCommentActionsMenu, but for a nested reply: Reply carries the
     * parent so the answer lands in the same thread, and Delete goes through deleteReply.
     */
    private fun showCommentActions(bean: CommentBean, position: Int, parent: CommentBean) {
        val userInfo = UserSession.userInfo
        val currentUserId = userInfo?.id?.toString() ?: ""
        val isOwnComment = currentUserId == bean.userId.toString()

        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_comment_actions, null)
        
        val btnReply = view.findViewById<TextView>(R.id.btnActionReply)
        val btnCopy = view.findViewById<TextView>(R.id.btnActionCopy)
        val btnReport = view.findViewById<TextView>(R.id.btnActionReport)
        val btnDelete = view.findViewById<TextView>(R.id.btnActionDelete)
        val dividerDelete = view.findViewById<View>(R.id.dividerDelete)

        // 回复按钮（回复时指定父评论）
        btnReply.setOnClickListener {
            dialog.dismiss()
            replyToComment(bean, parent)
        }

        // 复制按钮
        btnCopy.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("回复", bean.content)
            clipboard.setPrimaryClip(clip)
            ToastUtils2.showShort(this, "已复制回复内容")
            dialog.dismiss()
        }

        // 根据是否是自己的评论显示举报或删除
        if (isOwnComment) {
            btnReport.visibility = View.GONE
            btnDelete.visibility = View.VISIBLE
            dividerDelete.visibility = View.VISIBLE
            btnDelete.setOnClickListener {
                dialog.dismiss()
                deleteReply(bean.id, parent)
            }
        } else {
            btnReport.visibility = View.VISIBLE
            btnDelete.visibility = View.GONE
            dividerDelete.visibility = View.GONE
            btnReport.setOnClickListener {
                dialog.dismiss()
                reportComment(bean.id)
            }
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * 回复评论 - 支持回复主评论或二级评论
     */
    private fun replyToComment(bean: CommentBean, parent: CommentBean? = null) {
        // Checks the token before changing any reply state, so a redirect to login leaves the
        // state as it was.
        if (!UserSession.hasAccessToken()) {
            ToastUtils2.showShort(this, "请先登录（需用户中心账号）")
            LoginActivity.start()
            return
        }

        // 保存回复目标：有父评论时回复到父评论下
        replyTargetId = if (parent == null) {
            bean.id
        } else {
            parent.id
        }
        
        // 保存被回复者的名字
        replyToName = bean.comment_name
        
        // 保存被回复评论ID
        replyCommentId = bean.id
        
        // 判断是否 AI 评论
        mentionAi = bean.isAiMention()
        
        // 显示回复对话框
        showCommentDialog()

    }

    /**
     * Posts a top-level comment with parent and reply ids of 0. On success it starts AI-reply
     * tracking when needed, reloads page 1 and closes the dialog through the listener.
     */
    private fun postNewComment(content: String, callback: CommentDialog.CommentListener) {
        if (!UserSession.hasAccessToken()) {
            ToastUtils2.showShort(this, "请先登录（需用户中心账号）；若曾用旧版登录请重新登录")
            LoginActivity.start()
            return
        }
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return

        RequestSubscriber.subscribeForActivity(
            this,
            api.postMovieComment(
                vodId,
                MovieCommentCreateBody(content.trim(), 0, 0, requestKeyFor(content, 0))
            ),
            object : LoadingSubscriber<MovieCommentPostData>(this, showLoading = false) {
                override fun onSuccess(data: MovieCommentPostData) {
                    // A missing id becomes 0, which turns off the delayed reloads and the scroll
                    // to the new comment.
                    val newCommentId = data.id ?: 0L
                    // A post counts as AI when its text contains "@AI" in any case or the reply
                    // state flagged an AI mention.
                    val isAi = content.contains("@AI", ignoreCase = true) || mentionAi

                    // 任务轮询启动
                    if (data.aiTask != null) {
                        // The poller's callback shows its message and, when asked, reloads page 1
                        // with the new comment as the scroll target; it does nothing once the
                        // activity is finishing or destroyed.
                        requestManager.startPolling(data.aiTask) { message: String, refresh: Boolean ->
                            if (!isFinishing && !isDestroyed) {
                                ToastUtils2.showShort(this@CommentDetailActivity, message)
                                if (refresh) {
                                    loadComments(refresh = true, commentId = newCommentId)
                                }
                            }
                        }
                    } else if (isAi && newCommentId > 0) {
                        refreshLayout.postDelayed({
                            if (!isFinishing && !isDestroyed) {
                                loadComments(refresh = true, commentId = newCommentId)
                            }
                        }, 3000)
                        refreshLayout.postDelayed({
                            if (!isFinishing && !isDestroyed) {
                                loadComments(refresh = true, commentId = newCommentId)
                            }
                        }, 6000)
                    }

                    // 审核中提示
                    val pendingReview = data.status != null && data.status == 0

                    ToastUtils2.showShort(
                        this@CommentDetailActivity,
                        if (pendingReview) "提交成功，审核通过后可见" else "评论成功"
                    )
                    page = 1
                    // Reloads right away; the new id is kept for scrolling only for AI posts, so
                    // ordinary comments leave pendingCommentId alone.
                    loadComments(refresh = true, commentId = if (isAi) newCommentId else 0)
                    // Closing through onCancel triggers the dismiss listener, which clears the
                    // reply state.
                    callback.onCancel()
                }

                // On any error the dialog stays open with the text intact, and the feedback goes
                // through onPreview, which shows a toast.
                override fun onError(e: ApiException) {
                    when {
                        BindPromptDialog.isBindRequired(e) -> {
                            callback.onPreview("")
                            BindPromptDialog.showBindPrompt(this@CommentDetailActivity, e)
                        }

                        // Error codes are compared as strings; 422 gets a fixed content-violation
                        // message.
                        e.code == "422" -> callback.onPreview("内容包含违规信息，请修改后再试")
                        e.code == "400" -> {
                            // 后端约定的提示：上传次数已达上限/已达上限
                            val message = e.message
                            // Limit messages from the server are shown as they are; any other 400
                            // message is shown after a "评论失败" prefix.
                            if (message?.contains("上传次数已达上限") == true || message?.contains("已达上限") == true) {
                                callback.onPreview(message ?: "")
                            } else {
                                callback.onPreview("评论失败: $message")
                            }
                        }
                        else -> callback.onPreview("评论失败: ${e.message}")
                    }
                }
            }
        )
    }
    
    /**
     * 回复评论
     */
    private fun postReplyComment(content: String, parentId: Int, callback: CommentDialog.CommentListener) {
        // Follows the same path as postNewComment, but files the post under parentId and keeps the
        // state of the reply being answered.
        if (!UserSession.hasAccessToken()) {
            ToastUtils2.showShort(this, "请先登录（需用户中心账号）；若曾用旧版登录请重新登录")
            LoginActivity.start()
            return
        }
        
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) {
            return
        }

        RequestSubscriber.subscribeForActivity(
            this,
            api.postMovieComment(
                vodId,
                MovieCommentCreateBody(
                    content.trim(),
                    parentId,
                    if (replyCommentId > 0) replyCommentId else parentId,
                    requestKeyFor(content, replyCommentId)
                )
            ),
            object : LoadingSubscriber<MovieCommentPostData>(this, showLoading = false) {
                override fun onSuccess(data: MovieCommentPostData) {
                    // The parent's id is used as the scroll and expand target, so the reload opens
                    // the thread that holds the new reply.
                    val targetId = parentId.toLong()
                    val isAi = content.contains("@AI", ignoreCase = true) || mentionAi

                    if (data.aiTask != null) {
                        requestManager.startPolling(data.aiTask) { message: String, refresh: Boolean ->
                            if (!isFinishing && !isDestroyed) {
                                ToastUtils2.showShort(this@CommentDetailActivity, message)
                                if (refresh) {
                                    loadComments(refresh = true, commentId = targetId)
                                }
                            }
                        }
                    } else if (isAi && targetId > 0) {
                        refreshLayout.postDelayed({
                            if (!isFinishing && !isDestroyed) {
                                loadComments(refresh = true, commentId = targetId)
                            }
                        }, 3000)
                        refreshLayout.postDelayed({
                            if (!isFinishing && !isDestroyed) {
                                loadComments(refresh = true, commentId = targetId)
                            }
                        }, 6000)
                    }

                    val pendingReview = data.status != null && data.status == 0

                    ToastUtils2.showShort(
                        this@CommentDetailActivity,
                        if (pendingReview) "提交成功，审核通过后可见" else "回复成功"
                    )

                    // Cleared here as well as by the dismiss listener, so the state is reset even
                    // before the dialog closes.
                    resetReplyState()

                    page = 1
                    // As with top-level posts, only AI replies set a target to scroll to.
                    loadComments(refresh = true, commentId = if (isAi) targetId else 0)
                    callback.onCancel()
                }

                override fun onError(e: ApiException) {
                    when {
                        BindPromptDialog.isBindRequired(e) -> {
                            callback.onPreview("")
                            BindPromptDialog.showBindPrompt(this@CommentDetailActivity, e)
                        }

                        e.code == "422" -> callback.onPreview("内容包含违规信息，请修改后再试")
                        e.code == "400" -> {
                            val message = e.message
                            if (message?.contains("上传次数已达上限") == true || message?.contains("已达上限") == true) {
                                callback.onPreview(message ?: "")
                            } else {
                                callback.onPreview("回复失败: $message")
                            }
                        }
                        else -> callback.onPreview("回复失败: ${e.message}")
                    }
                }
            }
        )
    }

    /**
     * Together these two fields remember the last submission. They live as long as the activity,
     * so a retry after a failed post sends the same request id.
     */
    private var lastRequestKey = ""
    private var requestId = ""

    // 同一目标和内容重复提交时复用同一个请求 id
    private fun requestKeyFor(content: String, target: Int): String {
        // For example, "0:hi" twice returns the same UUID; "0:hello", or "7:hi" with another
        // target, creates a new one.
        val key = "$target:$content"
        if (lastRequestKey != key) {
            lastRequestKey = key
            requestId = java.util.UUID.randomUUID().toString()
        }
        return requestId
    }

    /**
     * 绑定视频信息
     */
    private fun bindVodInfo() {
        // Does nothing until loadVodInfo has stored a video.
        val vod = currentVod ?: return
        
        // 显示视频信息区域
        videoPreviewContainer.visibility = View.VISIBLE

        // The yellow background shows behind the cover, and the same drawable is used while
        // loading and when the load fails.
        ivVideoCover.setBackgroundResource(R.drawable.bg_yellow)
        Glide.with(this)
                .load(vod.coverUrl)
                .apply(RequestOptions().centerCrop())
                .placeholder(R.drawable.bg_yellow)
                .error(R.drawable.bg_yellow)
                .into(ivVideoCover)

        // 绑定标题
        tvVideoTitle.text = vod.title

        // 绑定简介
        if (vod.description.isNullOrEmpty()) {
            tvVideoDesc.visibility = View.GONE
        } else {
            tvVideoDesc.visibility = View.VISIBLE
            tvVideoDesc.text = vod.description
        }

    }

    /**
     * 加载视频信息
     */
    private fun loadVodInfo() {
        // Runs once from initView; its failure does not block the comment list, which loads
        // separately.
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if(ApiGuard.isBlocked(api)){
            return
        }

        RequestSubscriber.subscribeForActivity(
                this,
                api.getVideoDetail(vodId, "app"),
                object : LoadingSubscriber<VodBean>(this) {
                    override fun onSuccess(data: VodBean) {
                        currentVod = data
                        bindVodInfo()
                    }

                    // After a failure currentVod stays null and the preview area stays hidden.
                    override fun onError(e: ApiException) {
                        ToastUtils2.showShort(this@CommentDetailActivity, "获取视频信息失败: ${e.message}")
                    }
                }
        )
    }

    /**
     * 根据位置高亮指定评论
     */
    fun highlightItem(position: Int) {
        // Only rows that are currently attached have a view holder; for any other position the
        // call does nothing.
        val viewHolder = rvComments.findViewHolderForAdapterPosition(position)
        if (viewHolder != null) {
            val itemView = viewHolder.itemView
            val themeColor = ThemeUtils.getThemeColor(this)
            val targetColor = ScreenUtils.blend(themeColor, 45) // 45 ≈ 0.18 * 255
            // 8dp in pixels, rounded by adding 0.5 and kept as a float radius.
            val radius = 8f * resources.displayMetrics.density + 0.5f
            
            val drawable = GradientDrawable().apply {
                setColor(targetColor)
                cornerRadius = radius
            }
            itemView.background = drawable
            
            // ArgbEvaluator fades from the tint to transparent over 2000 ms; each frame changes
            // the same drawable and assigns it to the row again.
            val animator = ValueAnimator.ofObject(ArgbEvaluator(), targetColor, Color.TRANSPARENT)
            animator.duration = 2000
            animator.addUpdateListener { animation ->
                val animatedValue = animation.animatedValue as Int
                drawable.setColor(animatedValue)
                itemView.background = drawable
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                // Resetting the adapter's highlight to -1 stops later binds from starting it
                // again, and the background is cleared on the view's queue after the last frame.
                override fun onAnimationEnd(animation: Animator) {
                    itemView.post {
                        commentAdapter.setHighlightPosition(-1)
                        itemView.background = null  // 确认清除背景
                    }
                }
            })
            animator.start()
        }
    }

    /**
     * 删除主评论
     */
    private fun deleteComment(commentId: Int, position: Int) {
        // Used for both top-level comments and replies. On success page 1 is reloaded rather than
        // removing a row locally.
        if (!UserSession.hasAccessToken()) {
            ToastUtils2.showShort(this, "请先登录（需用户中心账号）")
            LoginActivity.start()
            return
        }
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if(ApiGuard.isBlocked(api)) return
        RequestSubscriber.subscribeForActivity(
                this,
                api.deleteComment(commentId),
                object : ApiCallback<Any?>() {
                    override fun onSuccess(data: Any?) {
                        ToastUtils2.showShort(this@CommentDetailActivity, "删除成功")
                        page = 1
                        loadComments(refresh = true)
                    }

                    override fun onError(e: ApiException) {
                        // Shows the server's message, or a fixed text when it is null.
                        ToastUtils2.showShort(this@CommentDetailActivity, e.message ?: "删除失败")
                    }
                }
        )
    }

    /**
     * 删除回复
     */
    private fun deleteReply(commentId: Int, parent: CommentBean) {
        // A reply is deleted by its own id through the same request and reload as a top-level
        // comment.
        deleteComment(commentId, 0)
    }

    /**
     * Fetches one page of ten comments. Page 1 replaces the list while keeping expanded threads
     * and then scrolls to a pending or highlighted comment; later pages are appended.
     */
    private fun loadComments(refresh: Boolean = false, commentId: Long = 0) {
        // 保存要刷新/高亮滚动的评论ID
        if (commentId > 0) {
            pendingCommentId = commentId
        }
        if (refresh) {
            page = 1
        }

        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if(ApiGuard.isBlocked(api)) return

        RequestSubscriber.subscribeForActivity(
                this,
                api.getCommentList(vodId, page, 10, sortOrder),
                object : LoadingSubscriber<Page<CommentBean>>(this) {
                    override fun onSuccess(data: Page<CommentBean>) {
                        // Stops the pull-to-refresh spinner whether this load came from a pull or
                        // not.
                        refreshLayout.isRefreshing = false
                        if (page == 1) {
                            // ⚠️ 重要：保存当前已加载的二级评论展开状态，避免丢失
                            val expandedStateMap = mutableMapOf<Int, Int>()
                            commentAdapter.data.forEach { oldComment ->
                                // 保存每个主评论的二级评论展开数量
                                expandedStateMap[oldComment.id] = oldComment.expandLimit
                            }

                            // ⚠️ 重要：本地保存的展开数量大于 0 时沿用该值
                            data.list.forEach { newComment ->
                                val savedReplyCount = expandedStateMap[newComment.id]
                                // Only positive saved limits are copied; anything else keeps the
                                // value from the server.
                                if (savedReplyCount != null && savedReplyCount > 0) {
                                    // 用户之前已展开了二级评论，保留展开状态
                                    newComment.expandLimit = savedReplyCount
                                }
                            }

                            // 如果刚发布了新评论，设置expandLimit以显示新评论
                            if (pendingCommentId > 0) {
                                // The pending comment's thread opens to at least 10 replies: 3
                                // replies give a limit of 10, and 14 give 14.
                                val newComment = data.list.find { it.id.toLong() == pendingCommentId }
                                if (newComment != null) {
                                    newComment.expandLimit = maxOf(
                                        newComment.replies?.size ?: 0,
                                        10  // 最少显示10条，确保能看到新评论
                                    )
                                }
                            }

                            commentAdapter.setNewData(data.list)

                            // 如果有待滚动的评论ID，滚动到指定评论
                            if (pendingCommentId > 0) {
                                // Scrolls smoothly to the pending comment when it is on this page,
                                // and clears the pending id even when it is not found.
                                val idx = data.list.indexOfFirst { it.id.toLong() == pendingCommentId }
                                if (idx >= 0) {
                                    rvComments.post { rvComments.smoothScrollToPosition(idx) }
                                }
                                // 清除状态
                                pendingCommentId = 0
                            } else if (highlightCommentId > 0) {
                                // 如果有待高亮评论ID，滚动到指定评论
                                scrollToHighlightedComment()
                            }
                        } else {
                            // Later pages are appended as they arrive, with no change to expand
                            // states.
                            commentAdapter.addData(data.list)
                        }
                    }

                    override fun onError(e: ApiException) {
                        refreshLayout.isRefreshing = false
                        // A failed next page is asked for again on the next scroll to the end.
                        if (page > 1) page--
                        ToastUtils2.showShort(
                                this@CommentDetailActivity,
                                "加载评论失败: ${e.message}"
                        )
                    }
                }
        )
    }

    /**
     * 评论列表适配器 - 继承自 CommentAdapter，支持二级评论
     */
    inner class CommentListAdapter(context: Context) : CommentAdapter(context) {

        /**
         * Ids that convert has already animated, so rebinding the same row does not run the
         * highlight again.
         */
        private val highlightedIds = mutableSetOf<Int>()
        /**
         * Holds a comment id, not an adapter index; convert compares it with bean.id, and -1 means
         * none.
         */
        private var highlightPosition: Int = -1

        init {
            // Routes taps on row child views to the activity; a null item for the position ends
            // the handler.
            setOnItemChildClickListener { _, view, position ->
                val item = getItem(position) ?: return@setOnItemChildClickListener
                when (view.id) {
                    R.id.btnDislike -> {
                        Log.d("CommentDetail", "点击点踩按钮: commentId=${item.id}, position=$position")
                        voteComment(item.id, position, "down")
                    }
                    R.id.btnLike -> {
                        Log.d("CommentDetail", "点击点赞按钮: commentId=${item.id}, position=$position")
                        voteComment(item.id, position, "up")
                    }
                    R.id.btnReply -> {
                        Log.d("CommentDetail", "点击回复按钮: ${item.comment_name}")
                        // With no parent the answer becomes a reply to this top-level comment.
                        replyToComment(item)
                    }
                }
            }
        }

        /**
         * After clearing, the next bind of the highlighted id can play the animation again.
         */
        fun clearHighlightedIds() {
            highlightedIds.clear()
        }

        fun getHighlightPosition(): Int {
            return highlightPosition
        }

        /**
         * Stores a comment id; highlightItem's end listener sets it to -1.
         */
        fun setHighlightPosition(commentId: Int) {
            highlightPosition = commentId
        }

        /**
         * 重写 convert 方法，添加高亮功能
         */
        override fun convert(helper: BaseViewHolder, bean: CommentBean?) {
            // The background is cleared after the base binding, so a recycled view does not carry
            // a tint from another row.
            super.convert(helper, bean)

            // 设置背景
            helper.itemView.background = null

            // 检查是否需要高亮
            if (bean != null && bean.id == highlightPosition && !highlightedIds.contains(bean.id)) {
                Log.d("CommentDetail", "应用高亮到评论ID: ${bean.id}")
                // The id is recorded before the highlight is posted, so a rebind that happens
                // first does not queue a second animation.
                highlightedIds.add(bean.id)
                val index = data.indexOf(bean)
                if (index >= 0) {
                    // Posting waits until the row is attached, which highlightItem needs to find
                    // its view holder.
                    helper.itemView.post { highlightItem(index) }
                }
            }

            // 添加长按监听，显示菜单
            val commentContainer = helper.getView<TextView>(R.id.tvComment)
            // A long press on the comment text vibrates for 50 ms and opens the actions sheet for
            // the row's current layout position.
            commentContainer.setOnLongClickListener {
                // 振动反馈
                val vibrator = this@CommentDetailActivity.mActivity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))

                if (bean != null) {
                    showCommentActionsMenu(bean, helper.layoutPosition)
                }
                // Returning true consumes the long press, so it is not also treated as a click.
                true
            }
        }

        /**
         * Builds each thread's reply list with three handlers: reply, vote and long press. All of
         * them keep parentComment so actions stay inside its thread.
         */
        override fun createReplyAdapter(replies: List<CommentBean>, parentComment: CommentBean): ReplyCommentAdapter {
            return ReplyCommentAdapter(
                this@CommentDetailActivity.mActivity,
                replies,
                { reply ->
                    // 点击回复二级评论
                    Log.d("CommentDetail", "点击回复二级评论: ${reply.comment_name}")
                    // The parent is passed so the reply is filed under the top-level comment and
                    // not under the nested reply.
                    replyToComment(reply, parentComment)
                },
                { reply, pos, type ->
                    // 点赞/点踩二级评论
                    val commentId = reply.id
                    Log.d("CommentDetail", "点击二级评论${type}按钮: commentId=$commentId, position=$pos")
                    val activity = this@CommentDetailActivity.mActivity
                    if (!UserSession.hasAccessToken()) {
                        ToastUtils2.showShort(activity, "请先登录（需用户中心账号）")
                        LoginActivity.start()
                    } else {
                        val api = RetrofitManager.createJsonService(VodApi::class.java)
                        if (!ApiGuard.isBlocked(api)) {
                            // The same mapping as voteComment: "down" gives -1 and anything else
                            // gives +1, followed by a full page-1 reload on success.
                            val voteDelta = if (type == "down") -1 else 1
                            RequestSubscriber.subscribeForActivity(
                                activity,
                                api.reactToComment(commentId, CommentReactionBody(voteDelta)),
                                object : LoadingSubscriber<Any?>(activity) {
                                    override fun onSuccess(data: Any?) {
                                        page = 1
                                        loadComments(refresh = true)
                                        ToastUtils2.showShort(activity, "操作成功")
                                    }

                                    override fun onError(e: ApiException) {
                                        ToastUtils2.showShort(activity, "操作失败: ${e.message}")
                                    }
                                }
                            )
                        }
                    }
                },
                { reply, pos ->
                    // 长按二级评论
                    val vibrator = this@CommentDetailActivity.mActivity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                    // Opens the reply version of the actions sheet, which routes Delete through
                    // deleteReply.
                    showCommentActions(reply, pos, parentComment)
                }
            )
        }

        /**
         * 处理二级评论回复点击
         */
        override fun onReplyClick(reply: CommentBean, parent: CommentBean) {
            Log.d("CommentDetail", "处理二级评论回复: ${reply.comment_name}")
            // Takes the same path as the reply lambda in createReplyAdapter.
            replyToComment(reply, parent)
        }
    }

    // companion object 用于 CommentDetailActivity 启动方式
    companion object CommentDetailLauncher {
        /**
         * 启动评论详情页
         * @param context 上下文
         * @param vodId 视频ID
         * @param highlightCommentId 需要高亮展示的评论ID
         * @param parentCommentId 父评论ID
         */
        fun startActivity(
            context: android.content.Context,
            vodId: Int,
            highlightCommentId: Int,
            parentCommentId: Int = -1,
            ucMessageItemId: String? = null
        ) {
            // The extra keys must match those read in initView; parentCommentId defaults to -1 and
            // ucMessageItemId may be null, which getStringExtra returns as null.
            val intent = android.content.Intent(context, CommentDetailActivity::class.java)
            intent.putExtra("vod_id", vodId)
            intent.putExtra("highlight_comment_id", highlightCommentId)
            intent.putExtra("parent_comment_id", parentCommentId)
            intent.putExtra("uc_message_item_id", ucMessageItemId)
            context.startActivity(intent)
        }
    }
}
