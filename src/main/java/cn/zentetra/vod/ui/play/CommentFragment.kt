/*
 * Runs the comment tab of a movie's play screen: it pages comments from VodApi into a RecyclerView
 * adapter, posts comments and replies behind a captcha, and sends votes, reports and deletions.
 * initData reads the VodBean from the arguments, wires up the list, the refresh layout and the
 * input bar, then loads page 1. Votes and deletions that succeed reload the list from page 1. The
 * reply fields are set by prepareReplyFor or cleared by resetReplyTarget, and showCommentDialog
 * reads them to pick the title, the prefilled text and whether postReply or postComment runs. page
 * is shared by the refresh and load-more paths and only moves forward when a page returns items.
 */
package cn.zentetra.vod.ui.play

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.VodApi
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.AiReplyPoller
import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.CommentBean
import cn.zentetra.vod.bean.CommentReportTypeDto
import cn.zentetra.vod.bean.MovieCommentPostData
import cn.zentetra.vod.bean.Page
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.netservice.dto.CommentReactionBody
import cn.zentetra.vod.netservice.dto.CommentReportBody
import cn.zentetra.vod.ui.login.LoginActivity
import cn.zentetra.vod.utils.UnifiedCaptchaUtils
import com.chad.library.adapter.base.BaseViewHolder
import com.github.StormWyrm.wanandroid.base.fragment.BaseFragment
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import exception.ApiException

/**
 * 播放页「评论」tab：评论列表、发表、回复、点赞/点踩、举报与删除。
 */
class CommentFragment : BaseFragment() {

    /**
     * Null until initData reads it from the arguments; loading and posting return early while it
     * is null.
     */
    private var vodBean: VodBean? = null
    private val vodApi: VodApi by lazy { RetrofitManager.createJsonService(VodApi::class.java) }
    private lateinit var commentAdapter: FragmentCommentAdapter

    /** 评论提交后 AI 回复任务的轮询 */
    val lifecycleHelper = AiReplyPoller()

    /**
     * Next page to request: 1 after a refresh, requestPage + 1 after a load that returned items.
     * For example, page 2 with 20 items moves it to 3; if page 3 then comes back empty it stays 3,
     * and the next load-more asks for 3 again.
     */
    private var page = 1

    /** 回复目标：父评论 id（>0 表示回复）、被回复的评论 id 与昵称 */
    private var replyTargetId = 0
    /**
     * Id of the tapped comment or reply; postReply sends it as the reply target when it is
     * positive, otherwise replyTargetId.
     */
    private var replyCommentId = 0
    private var replyToName = ""
    private var mentionAi = false

    /**
     * lastRequestKey and requestId are kept only for buildCaptchaTokenFor.
     */
    private var lastRequestKey = ""
    private var requestId = ""

    override fun getLayoutId(): Int = R.layout.fragment_comment

    /**
     * requireView() here needs the fragment's view to exist already.
     */
    override fun initData() {
        super.initData()
        vodBean = arguments?.getParcelable(KEY_VOD_BEAN)
        val root = requireView()
        commentAdapter = FragmentCommentAdapter(requireContext())
        val list = root.findViewById<RecyclerView>(R.id.rv_comments)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = commentAdapter
        commentAdapter.setEmptyView(R.layout.layout_comment_empty, list)
        // A position with no item is ignored.
        commentAdapter.setOnItemChildClickListener { _, view, position ->
            val item = commentAdapter.getItem(position) ?: return@setOnItemChildClickListener
            when (view.id) {
                // A top-level comment is passed as both reply and parent, so replyCommentId and
                // replyTargetId end up equal.
                R.id.btnReply -> prepareReplyFor(item, item)
                R.id.btnLike -> vote(item, "up")
                R.id.btnDislike -> vote(item, "down")
            }
        }
        val refreshLayout = root.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refreshLayout.setOnRefreshListener {
            page = 1
            loadComments(true, 0)
        }
        // refresh = false keeps page as it is, so the next page after the last loaded one is
        // requested.
        refreshLayout.setOnLoadMoreListener { loadComments(false, 0) }
        root.findViewById<View>(R.id.tv_comment_input).setOnClickListener {
            // Clears any earlier reply target so the input bar always opens a new top-level
            // comment.
            resetReplyTarget()
            showCommentDialog()
        }
        loadComments(true, 0)
    }

    override fun onDestroy() {
        lifecycleHelper.cancel()
        super.onDestroy()
    }

    fun getVodBean(): VodBean? = vodBean

    fun setPageNumber(page: Int) {
        this.page = page
    }

    /**
     * replyTargetId is stored as Int and widened to Long here.
     */
    fun getReplyTargetId(): Long = replyTargetId.toLong()

    fun isReplyToAiComment(): Boolean = mentionAi

    fun resetReplyTarget() {
        replyTargetId = 0
        replyCommentId = 0
        replyToName = ""
        mentionAi = false
    }

    /** 同一目标和内容重复提交时复用同一个请求 id */
    fun buildCaptchaTokenFor(content: String, target: Int): String {
        // The key joins target and text. For example, target 12 and "hi" give "12:hi".
        // Resubmitting the same text to the same target returns the same UUID, while changing
        // either one makes a new UUID.
        val key = "$target:$content"
        if (lastRequestKey != key) {
            lastRequestKey = key
            requestId = java.util.UUID.randomUUID().toString()
        }
        return requestId
    }

    /**
     * The dialog listener, the reply flag and the text are passed on to PostCommentCallback
     * together with this fragment.
     */
    fun createSubmitListenerFor(callback: CommentDialog.CommentListener, isReply: Boolean, content: String): ApiCallback<MovieCommentPostData> =
        PostCommentCallback(isReply, this, content, callback)

    // ------------------------------------------------------------------ 列表

    /**
     * refresh 从第 1 页重新加载；commentId > 0 时展开并滚动到含该评论的楼层。
     */
    fun loadComments(refresh: Boolean, commentId: Long) {
        val bean = vodBean ?: return
        if (ApiGuard.isBlocked(vodApi)) return
        if (refresh) page = 1
        // The requested page is captured so the callback appends or replaces based on the page it
        // asked for, even if page changes meanwhile.
        val requestPage = page
        RequestSubscriber.subscribeForFragment(
            this,
            vodApi.getCommentList(bean.vodId, requestPage, PAGE_SIZE),
            object : ApiCallback<Page<CommentBean>>() {
                override fun onSuccess(data: Page<CommentBean>) {
                    // If the fragment's view is gone, the result is dropped and the refresh layout
                    // is left alone.
                    val refreshLayout = view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout) ?: return
                    val items = data.list.orEmpty()
                    // Page 1 replaces the adapter's data; any later page is appended.
                    if (requestPage == 1) commentAdapter.setNewData(items.toMutableList()) else commentAdapter.addData(items)
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore(true)
                    if (items.isNotEmpty()) page = requestPage + 1
                    // Runs after the data is set, so revealComment searches the rows just loaded.
                    if (commentId > 0) revealComment(commentId.toInt())
                }

                override fun onError(e: ApiException) {
                    val refreshLayout = view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout) ?: return
                    refreshLayout.finishRefresh(false)
                    refreshLayout.finishLoadMore(false)
                    ToastUtils2.showShort(requireContext(), "评论加载失败: ${e.message}")
                }
            }
        )
    }

    private fun revealComment(commentId: Int) {
        // Matches a top-level comment or one of its replies; the index is always the top-level
        // row.
        val index = commentAdapter.data.indexOfFirst { c -> c.id == commentId || c.replies.orEmpty().any { it.id == commentId } }
        if (index < 0) return
        val comment = commentAdapter.data[index]
        // Sets expandLimit to the reply count, then redraws only that row and scrolls to it.
        comment.expandLimit = comment.replies.orEmpty().size
        commentAdapter.notifyItemChanged(index)
        view?.findViewById<RecyclerView>(R.id.rv_comments)?.scrollToPosition(index)
    }

    // ------------------------------------------------------------------ 发表 / 回复

    private fun requireLogin(): Boolean {
        if (UserSession.hasAccessToken()) return true
        ToastUtils2.showShort(requireContext(), "请先登录（需用户中心账号）")
        // Opens login and returns false, so every caller stops before sending anything.
        LoginActivity.start()
        return false
    }

    private fun showCommentDialog() {
        if (!requireLogin()) return
        // Declared before the listener so that onCancel can dismiss the dialog it belongs to.
        var dialog: CommentDialog? = null
        val title = if (replyTargetId > 0) "回复 @$replyToName" else "发表评论"
        // mentionAi wins over the reply prefix. For example, replying to Tom gives the title "回复
        // @Tom" and the text "回复 @Tom: "; replying to an AI comment gives "@AI ".
        val initContent = when {
            mentionAi -> "@AI "
            replyTargetId > 0 -> "回复 @$replyToName: "
            else -> ""
        }
        dialog = CommentDialog(requireContext(), title, initContent, object : CommentDialog.CommentListener {
            override fun onSubmit(commentText: String) {
                if (commentText.isEmpty()) {
                    ToastUtils2.showShort(requireContext(), "评论不能为空")
                    return
                }
                // The choice is made from replyTargetId at submit time, not from when the dialog
                // opened.
                if (replyTargetId > 0) postReply(commentText, this) else postComment(commentText, this)
            }

            override fun onCancel() {
                dialog?.dismiss()
            }

            override fun onPreview(message: String) {
                if (message.isNotEmpty()) ToastUtils2.showShort(requireContext(), message)
            }
        })
        dialog.show()
    }

    private fun postComment(content: String, callback: CommentDialog.CommentListener) {
        // Returns silently, with no toast, when there is no movie or the API is blocked.
        if (vodBean == null || ApiGuard.isBlocked(vodApi)) return
        UnifiedCaptchaUtils(requireActivity()).verifyCaptcha(
            CAPTCHA_SCENE,
            PostCommentAction(content, this, vodApi, callback),
            CaptchaFailAction(callback, this)
        )
    }

    private fun postReply(content: String, callback: CommentDialog.CommentListener) {
        if (vodBean == null || ApiGuard.isBlocked(vodApi)) return
        // For example, tapping reply 57 inside comment 12 gives replyTo 57 under parent 12; a
        // top-level tap gives 12 for both.
        val replyTo = if (replyCommentId > 0) replyCommentId else replyTargetId
        // Unlike postComment, the failure action is CaptchaRetryAction, and the request id is
        // built from the text and replyTo.
        UnifiedCaptchaUtils(requireActivity()).verifyCaptcha(
            CAPTCHA_SCENE,
            ReplyPostAction(content, replyTargetId, replyTo, buildCaptchaTokenFor(content, replyTo), this, vodApi, callback),
            CaptchaRetryAction(callback, this)
        )
    }

    /** reply 为被点的回复，parent 为它所在的一级评论 */
    fun prepareReplyFor(reply: CommentBean, parent: CommentBean) {
        replyTargetId = parent.id
        replyCommentId = reply.id
        replyToName = reply.userName.orEmpty()
        // Either flag on the replied comment turns on the "@AI " prefill.
        mentionAi = reply.isAiReply || reply.isAiMention
        showCommentDialog()
    }

    // ------------------------------------------------------------------ 互动

    /** 点击昵称：打开评论详情页，查看整楼回复 */
    fun onExpandSpanClick(bean: CommentBean, position: Int) {
        val vod = vodBean ?: return
        // A negative position does nothing; a valid one opens the detail screen with the comment's
        // id as both ids.
        if (position < 0) return
        CommentDetailActivity.startActivity(requireContext(), vod.vodId, bean.id, bean.id)
    }

    /**
     * The positions and the parent are not used; only the comment and the action type reach vote.
     */
    fun reactToCommentFor(reply: CommentBean, replyPos: Int, actionType: String, parent: CommentBean, parentPos: Int) {
        vote(reply, actionType)
    }

    private fun vote(comment: CommentBean, type: String) {
        if (!requireLogin() || ApiGuard.isBlocked(vodApi)) return
        // Any type other than "down" is sent as +1.
        val delta = if (type == "down") -1 else 1
        RequestSubscriber.subscribeForFragment(this, vodApi.reactToComment(comment.id, CommentReactionBody(delta)),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) {
                    ToastUtils2.showShort(requireContext(), "操作成功")
                    // Reloads from page 1 so the new counts show.
                    loadComments(true, 0)
                }

                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(requireContext(), "操作失败: ${e.message}")
                }
            })
    }

    /** 长按评论或回复：回复、复制、举报，自己的评论可删除 */
    fun showCommentActionsFor(comment: CommentBean, replyPos: Int, parent: CommentBean, parentPos: Int) {
        // Delete is offered only with a session and when UserSession.userInfo?.m() equals
        // comment.userId.
        val own = UserSession.hasSession() && UserSession.userInfo?.m() == comment.userId
        // The labels are also the keys of the when below; actions[which] maps the tapped row back
        // to its label.
        val actions = mutableListOf("回复", "复制", "举报")
        if (own) actions += "删除"
        AlertDialog.Builder(requireContext())
            .setItems(actions.toTypedArray()) { _, which ->
                when (actions[which]) {
                    "回复" -> prepareReplyFor(comment, parent)
                    "复制" -> {
                        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("comment", comment.content))
                        ToastUtils2.showShort(requireContext(), "已复制")
                    }
                    "举报" -> reportComment(comment.id)
                    "删除" -> deleteComment(comment.id)
                }
            }
            .show()
    }

    private fun reportComment(commentId: Int) {
        if (!requireLogin() || ApiGuard.isBlocked(vodApi)) return
        // The report types are fetched first; the picker only opens if at least one type comes
        // back.
        RequestSubscriber.subscribeForFragment(this, vodApi.getCommentReportTypes("comment"),
            object : ApiCallback<List<CommentReportTypeDto>>() {
                override fun onSuccess(data: List<CommentReportTypeDto>) {
                    if (data.isEmpty()) {
                        ToastUtils2.showShort(requireContext(), "暂无举报类型")
                        return
                    }
                    AlertDialog.Builder(requireContext())
                        .setTitle("举报评论")
                        .setItems(data.map { it.name }.toTypedArray()) { _, which ->
                            submitReport(commentId, data[which])
                        }
                        .show()
                }

                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(requireContext(), "获取举报类型失败: ${e.message}")
                }
            })
    }

    private fun submitReport(commentId: Int, type: CommentReportTypeDto) {
        RequestSubscriber.subscribeForFragment(this, vodApi.reportComment(commentId, CommentReportBody(type.code, type.name)),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) = ToastUtils2.showShort(requireContext(), "举报成功，我们会尽快处理")
                override fun onError(e: ApiException) = ToastUtils2.showShort(requireContext(), "举报失败: ${e.message}")
            })
    }

    private fun deleteComment(commentId: Int) {
        if (!requireLogin() || ApiGuard.isBlocked(vodApi)) return
        // A successful delete reloads from page 1.
        RequestSubscriber.subscribeForFragment(this, vodApi.deleteComment(commentId),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) {
                    ToastUtils2.showShort(requireContext(), "删除成功")
                    loadComments(true, 0)
                }

                override fun onError(e: ApiException) = ToastUtils2.showShort(requireContext(), "删除失败: ${e.message}")
            })
    }

    /**
     * 评论适配器：回复列表的点击交给 ReplyHandler / ReplyTypeHandler / ReplyPositionHandler，
     * 昵称交给 ReplyNameSpan，长按正文弹出操作菜单。
     */
    private inner class FragmentCommentAdapter(private val context: Context) : CommentAdapter(context) {
        /**
         * Holder of the row that convert last started binding; createReplyAdapter reads it.
         */
        private var bindingHolder: BaseViewHolder? = null

        override fun convert(helper: BaseViewHolder, item: CommentBean?) {
            // Set before super.convert, so a createReplyAdapter call made during it finds this
            // row's holder. Until then it is null and the base adapter's reply adapter is used.
            bindingHolder = helper
            super.convert(helper, item)
            // A null item still goes through super.convert, but gets no span and no long-press.
            item ?: return
            val tvUser = helper.getView<TextView>(R.id.tvUser)
            val name = SpannableString(tvUser.text)
            // The span covers the whole name text that super.convert put into tvUser.
            name.setSpan(ReplyNameSpan(this@CommentFragment, item, helper), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvUser.text = name
            // Without LinkMovementMethod, clicks would not reach the span.
            tvUser.movementMethod = LinkMovementMethod.getInstance()
            helper.getView<TextView>(R.id.tvComment).setOnLongClickListener {
                // A long press on a top-level comment passes -1 as the reply position and the
                // comment as its own parent.
                showCommentActionsFor(item, -1, item, helper.layoutPosition)
                true
            }
        }

        override fun createReplyAdapter(replies: List<CommentBean>, parentComment: CommentBean): ReplyCommentAdapter {
            val holder = bindingHolder ?: return super.createReplyAdapter(replies, parentComment)
            return ReplyCommentAdapter(
                context,
                replies,
                ReplyHandler(this@CommentFragment, parentComment),
                ReplyTypeHandler(this@CommentFragment, parentComment, holder),
                ReplyPositionHandler(this@CommentFragment, parentComment, holder)
            )
        }
    }

    companion object {
        /**
         * Bundle key shared by newInstance and initData.
         */
        const val KEY_VOD_BEAN = "vodBean"
        /**
         * Number of comments requested per page.
         */
        private const val PAGE_SIZE = 20
        /**
         * Scene name passed to verifyCaptcha for both comments and replies.
         */
        private const val CAPTCHA_SCENE = "comment"

        @JvmStatic
        fun newInstance(vodBean: VodBean): CommentFragment {
            val fragment = CommentFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_VOD_BEAN, vodBean)
            fragment.arguments = bundle
            return fragment
        }
    }
}
