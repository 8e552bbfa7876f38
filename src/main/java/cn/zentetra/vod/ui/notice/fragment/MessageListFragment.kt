package cn.zentetra.vod.ui.notice.fragment

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.MessageBean.ListBean
import cn.zentetra.vod.bean.UcInboxPageBean
import cn.zentetra.vod.ui.customer.CustomerServiceActivity
import cn.zentetra.vod.ui.feedback.FeedbackDetailActivity
import cn.zentetra.vod.ui.guestbook.GuestbookDetailActivity
import cn.zentetra.vod.ui.notice.MessageCenterActivity
import cn.zentetra.vod.ui.notice.MessageDetailActivity
import cn.zentetra.vod.ui.play.CommentDetailActivity

import api.VodApi

import app.api.ApiConfig
import com.bumptech.glide.signature.ObjectKey
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import app.message.MessageMapper
import app.net.RequestSubscriber
import app.net.callback.LoadingSubscriber
import exception.ApiException
import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.ScreenUtils
import app.session.ToastUtils2
import app.session.UserLevelHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MessageListFragment : Fragment() {

    companion object {
        const val ARG_MESSAGE_TYPE = "message_type"
        const val ARG_FILTER_MODE = "filter_mode"

        fun newInstance(messageType: Int, filterMode: Int = 0): MessageListFragment {
            val fragment = MessageListFragment()
            val args = Bundle()
            args.putInt(ARG_MESSAGE_TYPE, messageType)
            args.putInt(ARG_FILTER_MODE, filterMode)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The tab codes here differ from the per-item item.messageType codes used in MessageAdapter,
     * where 1 is a system message and 2 is a like.
     */
    private var messageType: Int = 1  // 1=点赞, 2=回复, 3=系统公告, 4=系统消息
    private var filterMode: Int = 0 // 0: all, 1: unread
    private var isLoading = false
    private lateinit var msgAdapter: MessageAdapter
    private lateinit var rvMsg: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        messageType = arguments?.getInt(ARG_MESSAGE_TYPE, 1) ?: 1
        filterMode = arguments?.getInt(ARG_FILTER_MODE, 0) ?: 0

        rvMsg = view.findViewById(R.id.rvMsg)

        msgAdapter = MessageAdapter(requireActivity())
        rvMsg.layoutManager = LinearLayoutManager(requireContext())
        // 设置列表项间距
        rvMsg.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // Each item gets 5dp above and 5dp below, so adjacent items end up 10dp apart. Each
            // side gets 15dp.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val verticalDp = 5f // 上下间距
                val horizontalDp = 15f // 左右间距

                val verticalPx = ScreenUtils.dpToPx(requireContext(), verticalDp)
                val horizontalPx = ScreenUtils.dpToPx(requireContext(), horizontalDp)
                outRect.set(horizontalPx, verticalPx, horizontalPx, verticalPx)
            }
        })
        rvMsg.adapter = msgAdapter
        requestLoad()
    }

    /**
     * This only changes the local copies and redraws. Nothing is sent to the server, so the next
     * load returns the server's statuses.
     */
    fun markAllAsRead() {
        try {
            for (item in msgAdapter.data) {
                item?.setStatus(1)
            }
            msgAdapter.notifyDataSetChanged()
        } catch (_: Exception) {
        }
    }

    fun requestLoad() {
        // Only one inbox request runs at a time. Every exit path must reset isLoading, or later
        // loads are dropped for good: the ApiGuard block, the catch in loadMessages, onSuccess's
        // finally, and onError.
        if (isLoading) return
        isLoading = true
        loadMessages(messageType)
    }

    /**
     * The unread filter is applied on the client, so the request is the same for both modes. A
     * mode change made during a load is still applied, because onSuccess reads filterMode when the
     * response arrives.
     */
    fun setFilterMode(mode: Int) {
        if (filterMode != mode) {
            filterMode = mode
            requestLoad()
        }
    }

    /**
     * 加载消息数据
     *
     * @param messageType 消息类型: 1:点赞消息, 2:回复消息, 3:系统公告, 4:系统消息, 其他:全部
     */
    private fun loadMessages(messageType: Int = 0) {

        val apiService = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(apiService)) {
            isLoading = false
            return
        }
        val messageTypeKey = when (messageType) {
            1 -> "like"
            2 -> "reply"
            3 -> "announcement"
            4 -> "system"
            else -> "all"
        }
        // Only the first 20 messages are fetched. The unread filter sees just those 20, so it can
        // show empty while older unread messages exist.
        val page = 1
        val limit = 20
        try {
            // A host that is not a BaseActivity throws ClassCastException here. The catch below
            // handles it with a toast and clears isLoading.
            RequestSubscriber.subscribeForActivity(
                requireActivity() as BaseActivity,
                apiService.ucMessagesInbox(messageTypeKey, "android", page, limit),
                MessageListCallback(messageType, requireActivity())
            )
        } catch (e: Exception) {
            ToastUtils2.showShort(requireContext(), "请求异常: ${e.message}")
            isLoading = false
        }
    }

    private inner class MessageListCallback(private val tabType: Int, activity: FragmentActivity) :
        LoadingSubscriber<UcInboxPageBean>(activity) {

        override fun onNext(data: UcInboxPageBean) {
            super.onNext(data)
        }

        override fun onSuccess(data: UcInboxPageBean) {
            try {

                var list: ArrayList<ListBean>? = data.list?.map { MessageMapper.toListBean(it) }?.let { ArrayList(it) }
                if (list != null) {
                    if (filterMode == 1) {
                        val filtered = ArrayList<ListBean>()
                        for (item in list) {
                            // Status 0 means unread. setStatus(1) in markAllAsRead and
                            // handleItemClick marks an item read.
                            if (item.status == 0) filtered.add(item)
                        }
                        list = filtered
                    }
                    // The list is replaced before the empty view is set, so an empty result clears
                    // the old rows.
                    msgAdapter.setNewData(list)
                    if (list.isEmpty()) {
                        val msg = if (filterMode == 1) {
                            getString(R.string.no_unread_messages)
                        } else {
                            when (tabType) {
                                1 -> "暂无点赞消息"
                                2 -> "暂无回复消息"
                                3 -> "暂无系统公告"
                                4 -> "暂无系统消息"
                                else -> "暂无消息"
                            }
                        }
                        msgAdapter.emptyView = createEmptyView(msg)
                    }
                } else {
                    // A null listValue leaves the current rows in place and only swaps the empty
                    // view.
                    msgAdapter.emptyView = createEmptyView("暂无消息")
                }
            } catch (e: Exception) {
                msgAdapter.emptyView = createEmptyView("数据解析错误，请稍后再试")
            } finally {
                isLoading = false
            }
        }

        override fun onError(e: ApiException) {
            msgAdapter.emptyView = createEmptyView("加载失败，请重试")
            isLoading = false
        }
    }

    private fun createEmptyView(message: String): View {
        val emptyView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_empty_view, null)
        val tvEmpty = emptyView.findViewById<TextView>(R.id.tv_empty_message)
        tvEmpty.text = message
        return emptyView
    }

    private class MessageAdapter(var activity: Activity) :
        BaseQuickAdapter<ListBean, BaseViewHolder>(R.layout.item_msg_list) {
        private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        private val timeOnlyFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        private val requestOptions = RequestOptions()
            .placeholder(R.drawable.default_avatar)
            .error(R.drawable.default_avatar)
            .fallback(R.drawable.default_avatar)

        override fun convert(helper: BaseViewHolder, item: ListBean?) {
            try {
                val avatarIv = helper.getView<ImageView>(R.id.iv_avatar)

                if (item != null) {
                    val tvDesc = helper.getView<TextView>(R.id.tv_desc)
                    val tvSender = helper.getView<TextView>(R.id.tv_sender)
                    val tvAction = helper.getView<TextView>(R.id.tv_action)
                    val ivVodPic = helper.getView<ImageView>(R.id.iv_vod_pic)
                    val messageType = item.messageType
                    // Item types 2 and 4 use the user-interaction layout: the actor's name, an
                    // action text and a video cover. Every other type uses the system-style
                    // layout.
                    if (messageType != 2 && messageType != 4) {
                        // 设置默认可见
                        tvDesc.visibility = View.VISIBLE
                        // 隐藏用户布局
                        tvSender.visibility = View.GONE
                        tvAction.visibility = View.GONE
                        // 隐藏评论内容布局
                        helper.getView<TextView>(R.id.tv_comment_content).visibility = View.GONE
                        ivVodPic.visibility = View.GONE
                        try {
                            val isSystemAnnouncement = messageType == 3 || messageType == 5
                            val isSystemMessage = messageType == 1
                            val isCustomerService = MessageMapper.isCustomerServiceReply(item)
                            // The order matters: a customer-service reply overrides the
                            // announcement and system flags, and the sender name is used only for
                            // other types.
                            val titleText = when {
                                isCustomerService -> "在线客服"
                                isSystemAnnouncement -> "系统公告"
                                isSystemMessage -> "系统消息"
                                !item.senderName.isNullOrEmpty() -> item.senderName
                                else -> "系统消息"
                            }
                            helper.setText(R.id.tv_title, titleText)
                            val contentText = item.content ?: ""
                            helper.setText(R.id.tv_desc, contentText)

                            // 设置时间显示
                            var timeDisplay = formatMessageTime(item.formatTimeText, item.createTime, item.formatTime)

                            // 非公告、非系统消息、非客服消息在时间前显示标题
                            if (!isSystemAnnouncement && !isSystemMessage && !isCustomerService) {
                                // trim() drops the leading space when title is null.
                                timeDisplay = "${item.title ?: ""} $timeDisplay".trim()
                            }
                            helper.setText(R.id.tv_title_and_time, timeDisplay)
                        } catch (e: Exception) {
                            Log.e("MsgAdapter", "Error setting system message: ${e.message}")
                        }
                        // 设置头像图片
                        val moduleType = messageType
                        // This is recomputed because the earlier isCustomerService is scoped to
                        // the try block above.
                        val isCustomerService = MessageMapper.isCustomerServiceReply(item)
                        val isSystem = moduleType == 1 || moduleType == 3 || moduleType == 5

                        if (isCustomerService) {
                            val portraitUrl = UserLevelHelper.normalizeUrl(item.senderPortrait)
                            if (portraitUrl.isNullOrBlank()) {
                                // Clearing first cancels a pending load for this recycled view,
                                // which would otherwise overwrite the resource set next.
                                Glide.with(mContext).clear(avatarIv)
                                avatarIv.setImageResource(R.drawable.ic_customer_service)
                            } else {
                                Glide.with(mContext)
                                    .asDrawable()
                                    .load(portraitUrl)
                                    .apply(requestOptions)
                                    .transform(CircleCrop())
                                    .into(avatarIv)
                            }
                        } else if (isSystem) {
                            avatarIv.setImageResource(R.drawable.ic_system_announcement)
                        } else {
                            // A senderId of 0 gives an empty URL, leaving the image to the default
                            // avatar set in requestOptions.
                            val userId = item.senderId.toString()
                            val avatarUrl = if (userId.isNotEmpty() && userId != "0") {
                                "${ApiConfig.getRemoteBaseUrl()}/upload/user/$userId/$userId.jpg"
                            } else {
                                ""
                            }
                            // The avatar path is fixed per user, so the URL stays the same when
                            // the image changes. Skipping the memory cache and using a new
                            // time-based signature refetches it on every bind.
                            Glide.with(mContext)
                                .load(avatarUrl)
                                .apply(requestOptions)
                                .transform(CircleCrop())
                                .skipMemoryCache(true)
                                .signature(ObjectKey(System.currentTimeMillis().toString()))
                                .into(avatarIv)
                        }
                    } else {
                        tvDesc.visibility = View.VISIBLE
                        tvSender.visibility = View.GONE
                        tvAction.visibility = View.GONE
                        helper.getView<TextView>(R.id.tv_comment_content).visibility = View.GONE

                        val tvTitleAndTime = helper.getView<TextView>(R.id.tv_title_and_time)
                        val senderInfo = item.fromUser
                        val senderName = senderInfo?.userNickName ?: senderInfo?.userName ?: "用户"
                        helper.setText(R.id.tv_title, senderName)
                        val contentText = item.content ?: ""
                        helper.setText(R.id.tv_desc, contentText)

                        // 显示动作与时间
                        val timeDisplay = formatMessageTime(item.formatTimeText, item.createTime, item.formatTime)
                        val actionText = if (messageType == 2) "点赞了你的评论" else "回复了你的评论"
                        helper.setText(R.id.tv_title_and_time, actionText + " " + timeDisplay)

                        // 显示视频封面图片，没有则隐藏
                        val vodInfo = item.vodInfo
                        val vodPicUrl = vodInfo?.vodPic
                        val normalizedVodPic = UserLevelHelper.normalizeUrl(vodPicUrl)
                        // normalizeUrl may return null; the raw vodPic is used in that case.
                        val coverPic = normalizedVodPic ?: vodPicUrl

                        if (item.vodInfo != null && !coverPic.isNullOrEmpty()) {
                            // 显示视频封面图片
                            ivVodPic.visibility = View.VISIBLE
                            // The yellow background shows while the cover loads and if it fails.
                            ivVodPic.setBackgroundResource(R.drawable.bg_yellow)
                            Glide.with(mContext)
                                .asDrawable()
                                .load(coverPic)
                                .apply(RequestOptions().centerCrop().placeholder(R.drawable.bg_yellow).error(R.drawable.bg_yellow))
                                .into(ivVodPic)
                        } else {
                            // 隐藏视频封面图片
                            ivVodPic.visibility = View.GONE
                        }

                        var portraitUrl = UserLevelHelper.normalizeUrl(item.fromUser?.userPortrait)
                        val memberGroupId = item.extraData?.actorMemberGroupId
                        // A missing or non-positive member group falls back to level "1" for the
                        // built avatar URL.
                        val avatarLevel = if (memberGroupId != null && memberGroupId > 0) memberGroupId.toString() else "1"
                        // 没有头像地址时按用户 ID 拼接
                        if (portraitUrl.isNullOrEmpty()) {
                            // fromUser's id wins over senderId; with neither positive, the default
                            // avatar is shown.
                            portraitUrl = if (item.fromUser != null && item.fromUser.userId > 0) {
                                UserLevelHelper.avatarUrl(item.fromUser.userId, avatarLevel)
                            } else if (item.senderId > 0) {
                                UserLevelHelper.avatarUrl(item.senderId, avatarLevel)
                            } else {
                                ""
                            }
                        }
                        if (portraitUrl.isNullOrBlank()) {
                            Glide.with(mContext).clear(avatarIv)
                            avatarIv.setImageResource(R.drawable.default_avatar)
                        } else {
                            Glide.with(mContext).asDrawable().load(portraitUrl).apply(requestOptions)
                                .transform(CircleCrop())
                                .skipMemoryCache(true)
                                .signature(ObjectKey(System.currentTimeMillis().toString()))
                                .into(avatarIv)
                        }
                    }

                    try {
                        val vUnread = helper.getView<View>(R.id.view_unread_indicator)
                        // This is set on every bind because views are recycled and would otherwise
                        // keep another item's indicator.
                        vUnread.visibility = if (item.status == 0) View.VISIBLE else View.GONE
                    } catch (e: Exception) {
                        Log.e("MsgAdapter", "Error setting unread indicator: ${e.message}")
                    }
                    // The listener is replaced on each bind so it always captures the item now
                    // bound.
                    helper.getView<ConstraintLayout>(R.id.total_view).setOnClickListener { handleItemClick(item, helper, it) }
                }
            } catch (e: Exception) {
                Log.e("MsgAdapter", "Error converting item: ${e.message}", e)
            }
        }

        /**
         * The order is formatTimeText, then formatTime, then createTime. This differs from the
         * parameter order.
         */
        private fun formatMessageTime(formatTimeText: String?, createTime: String?, formatTime: String?): String {
            // 优先使用格式化时间文本
            if (!formatTimeText.isNullOrEmpty()) {
                return formatTimeText
            }

            // 其次使用 formatTime 字段
            if (!formatTime.isNullOrEmpty()) {
                return formatTime
            }

            // 最后尝试从 createTime 格式化
            if (!createTime.isNullOrEmpty()) {
                try {
                    // 尝试解析时间戳
                    val timestamp = createTime.toLong() * 1000
                    val date = Date(timestamp)

                    // 如果是今天，只显示时间；否则显示完整日期
                    Calendar.getInstance()
                    val today = Calendar.getInstance()
                    today.set(Calendar.HOUR_OF_DAY, 0)
                    today.set(Calendar.MINUTE, 0)
                    today.set(Calendar.SECOND, 0)
                    today.set(Calendar.MILLISECOND, 0)

                    // Anything after local midnight today, future times included, shows as HH:mm.
                    // Older times show the full date.
                    return if (date.after(today.time)) {
                        timeOnlyFormat.format(date)
                    } else {
                        timeFormat.format(date)
                    }
                } catch (e: Exception) {
                    // 如果解析失败，直接返回原始字符串
                    return createTime
                }
            }

            return ""
        }

        private fun handleItemClick(item: ListBean, helper: BaseViewHolder, @Suppress("UNUSED_PARAMETER") view: View) {
            try {
                // 标记为已读
                item.setStatus(1)
                try { helper.getView<View>(R.id.view_unread_indicator).visibility = View.GONE } catch (_: Exception) {}
                (activity as? MessageCenterActivity)?.refreshBadgesSafely()

                // 判断是否有视频信息
                val hasVodInfo = MessageMapper.hasVodReference(item)

                // Routing order: customer service first, then a video reference, then feedback,
                // then a want-see reply, then the generic detail page.
                val isCustomerService = MessageMapper.isCustomerServiceReply(item)
                if (isCustomerService) {
                    CustomerServiceActivity.start(activity)
                } else if (hasVodInfo && item.vodInfo != null) {
                    // 有视频信息：跳转到评论详情
                    val vodId = item.vodInfo.vodId
                    val extraData = item.extraData
                    // A missing or non-positive comment id becomes 1 below. A missing or
                    // non-positive parent id becomes -1.
                    val contentId = extraData?.commentId ?: -1
                    val parentCommentId = extraData?.parentCommentId
                    val commentPid = if (parentCommentId != null && parentCommentId > 0) parentCommentId else -1
                    val commentId = if (contentId <= 0) 1 else contentId
                    val cardId = item.itemId

                    // A video message without an itemId cannot be opened; the user gets a toast.
                    if (cardId != null && !cardId.isBlank()) {
                        val cid = cardId
                        CommentDetailActivity.startActivity(
                            activity,
                            vodId,
                            commentId,
                            commentPid,
                            cid
                        )
                    } else {
                        ToastUtils2.showShort(activity, "无效消息")
                    }
                } else if (MessageMapper.isFeedbackReply(item)) {
                    // getRowType serves as the feedback id here. A value of 0 or less falls back
                    // to the generic detail page.
                    val feedbackId = MessageMapper.getRowType(item)
                    if (feedbackId > 0) {
                        FeedbackDetailActivity.launch(activity, feedbackId)
                    } else {
                        val cardId = item.itemId
                        // A blank itemId makes the click only mark the message read.
                        if (cardId != null && !cardId.isBlank()) {
                            val html = item.bodyHtml
                            // bodyHtml is preferred over content when it is not blank.
                            val body = if (html != null && !html.isBlank()) html else item.content
                            MessageDetailActivity.start(activity, cardId, item.title, body)
                        }
                    }
                } else if (MessageMapper.isWantSeeReply(item)) {
                    val guestbookId = MessageMapper.getRowType(item)
                    if (guestbookId > 0) {
                        GuestbookDetailActivity.launch(activity, guestbookId)
                    } else {
                        val cardId = item.itemId
                        if (cardId != null && !cardId.isBlank()) {
                            val html = item.bodyHtml
                            val body = if (html != null && !html.isBlank()) html else item.content
                            MessageDetailActivity.start(activity, cardId, item.title, body)
                        }
                    }
                } else {
                    val cardId = item.itemId
                    if (cardId != null && !cardId.isBlank()) {
                        val html = item.bodyHtml
                        val body = if (html != null && !html.isBlank()) html else item.content
                        MessageDetailActivity.start(activity, cardId, item.title, body)
                    }
                }
            } catch (e: Exception) {
                Log.e("MsgAdapter", "Error handling item click: ${e.message}")
                ToastUtils2.showShort(activity, "无法打开详情")
            }
        }
    }
}
