package cn.zentetra.vod.ui.play

import android.content.Context
import android.graphics.Color
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

import cn.zentetra.vod.R
import cn.zentetra.vod.bean.CommentBean

import app.config.ThemeUtils

import app.session.CountFormatter
import app.session.UserLevelHelper
import app.session.UserSession

/**
 * Shows a list of replies in a RecyclerView, one row per CommentBean in replies. Each row gets the
 * user's name, avatar, level badge, content, time, counts and vote icons. The three callbacks
 * receive the reply, and the like and long-click ones also get the adapter position from bind
 * time. Expand and collapse state is kept per reply id for as long as this adapter lives.
 */
class ReplyCommentAdapter(
    private val context: Context,
    private val replies: List<CommentBean>,
    private val onReplyClickListener: (CommentBean) -> Unit,
    private val onReplyLikeClickListener: (CommentBean, Int, String) -> Unit,
    private val onReplyLongClickListener: (CommentBean, Int) -> Unit,
) : RecyclerView.Adapter<ReplyCommentAdapter.ReplyViewHolder>() {

    /**
     * This value sets maxLines for collapsed rows and is the threshold in the post-layout check
     * and in ellipsizeText. ellipsizeText also uses line index 2 directly, so a new value has to
     * be matched there.
     */
    private val maxCollapsedLines = 3  // 折叠时最多显示的行数
    /**
     * Keyed by reply id, not position, so the state stays with the reply when rows are recycled. A
     * missing key means collapsed. Only toggleReplyExpand writes it.
     */
    private val expandedStates = hashMapOf<Int, Boolean>()  // 记录每条回复的展开状态

    /**
     * The views are looked up once per inflated row. Every id must exist in item_reply_comment,
     * because assigning a null to these non-null properties throws when the holder is built.
     */
    class ReplyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarView: ImageView = view.findViewById(R.id.ivReplyAvatar)
        val usernameView: TextView = view.findViewById(R.id.tvReplyUser)
        val levelView: ImageView = view.findViewById(R.id.ivReplyUserLevel)
        val contentView: TextView = view.findViewById(R.id.tvReplyComment)
        val timeView: TextView = view.findViewById(R.id.tvReplyTime)
        val replyButton: TextView = view.findViewById(R.id.btnReplyToReply)
        val likeContainer: ViewGroup = view.findViewById(R.id.btnReplyLike)
        val dislikeContainer: ViewGroup = view.findViewById(R.id.btnReplyDislike)
        val likeIcon: ImageView = view.findViewById(R.id.ivReplyLike)
        val dislikeIcon: ImageView = view.findViewById(R.id.ivReplyDislike)
        val likeCountView: TextView = view.findViewById(R.id.tvReplyLikeCount)
        val dislikeCountView: TextView = view.findViewById(R.id.tvReplyDislikeCount)
    }

    override fun getItemCount(): Int = replies.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReplyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_reply_comment, parent, false)
        return ReplyViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReplyViewHolder, position: Int) {
        val reply = replies[position]

        holder.usernameView.text = reply.userName
        bindUsernameColor(holder, reply)
        loadAvatar(holder.avatarView, reply)
        bindUserLevel(holder, reply)

        // 处理评论内容（需要特殊处理 @用户名 加粗）
        val rawContent = reply.content
        val replyId = reply.id
        // This state is read once per bind. The posted block below uses this captured value, and a
        // toggle only takes effect through a fresh bind.
        val isExpanded = expandedStates[replyId] ?: false

        // Transparent so the selection that the movement method sets on ACTION_DOWN over a span
        // does not paint a background.
        holder.contentView.highlightColor = Color.TRANSPARENT
        if (isExpanded) {
            holder.contentView.maxLines = Int.MAX_VALUE
        } else {
            holder.contentView.maxLines = maxCollapsedLines
        }

        // The first pass sets the raw content with mention styling. The posted block then measures
        // this layout to decide whether a toggle is needed.
        val spannableContent = createContentSpannable(rawContent)
        holder.contentView.text = spannableContent

        // 检测是否需要折叠和添加展开/收起按钮
        holder.contentView.post {
            // Runs after the TextView has been laid out, so lineCount and layout are valid. If
            // layout is still null, the ellipsis part counts as 0. Content that fits in three
            // lines with nothing ellipsized keeps the first-pass text and gets no toggle.
            if (holder.contentView.lineCount > maxCollapsedLines ||
                (holder.contentView.layout?.getEllipsisCount(holder.contentView.lineCount - 1) ?: 0) > 0) {
                if (isExpanded) {
                    // 已展开状态，显示收起按钮
                    val fullText = "${rawContent}  收起"
                    val spannable = SpannableString(fullText)

                    // 恢复 @用户名 的加粗样式
                    highlightMentions(spannable, rawContent)

                    val startIndex = rawContent.length + 2
                    val endIndex = fullText.length
                    spannable.setSpan(
                        ForegroundColorSpan(ThemeUtils.accentColor(context)),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    // The click goes through ClickableLinkMovementMethod on ACTION_UP. It only
                    // acts if the TextView still reports itself pressed.
                    spannable.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                if (widget is TextView && widget.isPressed) {
                                    // Uses the position captured when the row was bound.
                                    toggleReplyExpand(reply, position)
                                }
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                ds.isUnderlineText = false
                                ds.bgColor = Color.TRANSPARENT
                            }
                        },
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    holder.contentView.text = spannable
                } else {
                    // 折叠状态，显示展开按钮
                    ellipsizeText(holder.contentView, rawContent, reply, position)
                }

                // Set again after the text is replaced, with the same shared instance.
                holder.contentView.movementMethod = ClickableLinkMovementMethod.getInstance()
            }
        }

        holder.timeView.text = CountFormatter.format(reply.createTime, reply.createTimeText)  // 使用 CountFormatter 格式化的时间
        holder.likeCountView.text = reply.likeCount.toString()  // 点赞数
        holder.dislikeCountView.text = reply.dislikeCount.toString()  // 点踩数
        // Only the icons differ by vote state. bindVoteState sets the counts to the same color in
        // every case.
        bindVoteState(holder, reply.voteStatus)

        // AI replies get a different label, but the click still goes to the same callback.
        val replyButtonText = if (reply.isAiReply) "追问 AI" else "回复"
        holder.replyButton.text = replyButtonText
        holder.replyButton.setOnClickListener {
            onReplyClickListener.invoke(reply)
        }
        holder.likeContainer.setOnClickListener {
            // The vote direction is passed as the strings "up" and "down", together with the
            // bind-time position.
            onReplyLikeClickListener.invoke(reply, position, "up")
        }
        holder.dislikeContainer.setOnClickListener {
            onReplyLikeClickListener.invoke(reply, position, "down")
        }
        // Returning true consumes the long press, so no click is sent after it.
        val longClickListener = View.OnLongClickListener {
            onReplyLongClickListener.invoke(reply, position)
            true
        }
        holder.itemView.setOnLongClickListener(longClickListener)
        // The content view handles its own touches once it has a movement method, so it needs its
        // own long-click listener to react like the rest of the row.
        holder.contentView.setOnLongClickListener(longClickListener)
        // Set on every bind so that row text without a toggle still goes through the custom touch
        // handling.
        holder.contentView.movementMethod = ClickableLinkMovementMethod.getInstance()
    }

    /**
     * 创建处理后的内容（高亮 @用户名）
     */
    private fun createContentSpannable(content: String): SpannableString {
        val spannable = SpannableString(content)
        highlightMentions(spannable, content)
        return spannable
    }

    /**
     * 高亮 @用户名 部分
     */
    private fun highlightMentions(spannable: SpannableString, content: String) {
        // 检查是否包含"回复 @"格式
        if (content.startsWith("回复 @") && content.contains(": ")) {
            // The prefix check puts '@' at index 3. For "回复 @alice: hi", atIndex is 3 and
            // colonIndex is 9, so the spans cover "@alice", which is [3, 9).
            val atIndex = content.indexOf("@")
            val colonIndex = content.indexOf(": ")

            // Both spans end before ": ", so the colon and the reply text keep the default style.
            if (atIndex >= 0 && colonIndex > atIndex) {
                // 设置 @用户名 为次要文字颜色
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_text_secondary)),
                    atIndex,
                    colonIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // 设置 @用户名 为加粗
                spannable.setSpan(
                    StyleSpan(android.graphics.Typeface.BOLD),
                    atIndex,
                    colonIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * 将秒级时间戳格式化为相对时间
     */
    private fun formatRelativeTime(timestamp: Long): String {
        // The timestamp is in seconds. For example, a diff of 7200 gives "2小时前". A timestamp in
        // the future gives a negative diff and falls into "刚刚". Weeks cover diffs under 30 days,
        // and months are counted as 30-day blocks.
        val diff = System.currentTimeMillis() / 1000 - timestamp
        return when {
            diff < 60L -> "刚刚"
            diff < 3600L -> "${diff / 60}分钟前"
            diff < 86400L -> "${diff / 3600}小时前"
            diff < 604800L -> "${diff / 86400}天前"
            diff < 2592000L -> "${diff / 604800}周前"
            else -> "${diff / 2592000}个月前"
        }
    }

    /**
     * Tried in order: session avatar for the signed-in user, reply.avatar, reply.userInfo.avatar,
     * then the avatarUrl fallback.
     */
    private fun loadAvatar(imageView: ImageView, reply: CommentBean) {
        // Replies by the signed-in user take the session's avatar first. The signature is the
        // current time, so the Glide cache key changes on every bind, and with skipMemoryCache a
        // changed avatar is fetched again.
        val userId = UserSession.userInfo?.userId
        if (userId != null && reply.userId == userId) {
            val currentAvatar = UserLevelHelper.normalizeUrl(UserSession.userInfo?.avatar)
            if (!currentAvatar.isNullOrEmpty()) {
                Glide.with(context)
                    .load(currentAvatar)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .skipMemoryCache(true)
                    .signature(ObjectKey(System.currentTimeMillis().toString()))
                    .error(R.drawable.ic_default_avator)
                    .placeholder(R.drawable.ic_default_avator)
                    .into(imageView)
                return
            }

            // If the own user has no usable session avatar, the default drawable is shown and the
            // reply's own avatar fields are not tried.
            Glide.with(context)
                .load(R.drawable.ic_default_avator)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(imageView)
            return
        }

        // For other users, the signature combines the URL and the reply id. It stays the same
        // across binds of the same reply, so the disk cache can be reused.
        val avatar = UserLevelHelper.normalizeUrl(reply.avatar)
        if (!avatar.isNullOrEmpty()) {
            Glide.with(context)
                .load(avatar)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .skipMemoryCache(true)
                .signature(ObjectKey("$avatar?t=${reply.id}"))
                .error(R.drawable.ic_default_avator)
                .placeholder(R.drawable.ic_default_avator)
                .into(imageView)
            return
        }

        val info = reply.userInfo
        // The raw avatar is checked before normalizing, and the normalized result is checked again
        // because normalizeUrl may return null or empty.
        if (info != null && !info.avatar.isNullOrEmpty()) {
            val infoAvatar = UserLevelHelper.normalizeUrl(info.avatar)
            if (!infoAvatar.isNullOrEmpty()) {
                Glide.with(context)
                    .load(infoAvatar)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .skipMemoryCache(true)
                    .signature(ObjectKey("$infoAvatar?t=${reply.id}"))
                    .error(R.drawable.ic_default_avator)
                    .placeholder(R.drawable.ic_default_avator)
                    .into(imageView)
                return
            }
        }

        // Reached when no avatar field produced a URL. The URL is derived from the user id and the
        // level, and the level may be null.
        val fallbackAvatar = UserLevelHelper.avatarUrl(reply.userId, reply.userInfo?.level)
        Glide.with(context)
            .load(fallbackAvatar)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .skipMemoryCache(true)
            .signature(ObjectKey("$fallbackAvatar?t=${reply.id}"))
            .error(R.drawable.ic_default_avator)
            .placeholder(R.drawable.ic_default_avator)
            .into(imageView)
    }

    /**
     * Priority is session level info for the signed-in user's own replies, then
     * reply.userInfo.level, and otherwise the badge is hidden.
     */
    private fun bindUserLevel(holder: ReplyViewHolder, reply: CommentBean) {
        if (UserSession.hasSession() && UserSession.userInfo?.userId == reply.userId) {
            val info = UserSession.userInfo
            if (info?.levelInfo != null) {
                // The session score is parsed into the value the badge loader takes, named hours
                // here.
                val hours = UserLevelHelper.parseScore(info.score)
                UserLevelHelper.loadLevelBadge(holder.levelView, info.levelInfo.level.toString(), hours)
                return
            }
        }

        val userInfo = reply.userInfo
        if (userInfo?.level != null) {
            // The score is clamped so a negative value reaches the badge as 0.
            UserLevelHelper.loadLevelBadge(holder.levelView, userInfo.level, userInfo.score.coerceAtLeast(0))
            return
        }

        // The badge is hidden here. The other branches do not set visibility.
        holder.levelView.setVisibility(View.GONE)
    }

    /**
     * Follows the same priority as bindUserLevel, so the name color and the badge come from the
     * same source.
     */
    private fun bindUsernameColor(holder: ReplyViewHolder, reply: CommentBean) {
        val defaultColor = ContextCompat.getColor(context, R.color.color_text_primary)
        if (UserSession.hasSession() && UserSession.userInfo?.userId == reply.userId) {
            val info = UserSession.userInfo
            if (info?.levelInfo != null) {
                holder.usernameView.setTextColor(UserLevelHelper.levelColor(context, info.levelInfo.level.toString()))
                return
            }
        }

        val userInfo = reply.userInfo
        if (userInfo != null && userInfo.level != null) {
            holder.usernameView.setTextColor(UserLevelHelper.levelColor(context, userInfo.level))
        } else {
            holder.usernameView.setTextColor(defaultColor)
        }
    }

    /**
     * 智能省略文本 - 最后一行动态计算显示内容
     */
    private fun ellipsizeText(textView: TextView, content: String, reply: CommentBean, position: Int) {
        // If there is no layout yet, the first-pass text with maxLines 3 stays as it is.
        val layout = textView.layout ?: return

        try {
            // 读取折叠区域前几行的起止位置（结果未使用）
            for (line in 0 until (maxCollapsedLines - 1).coerceAtMost(layout.lineCount)) {
                layout.getLineEnd(line)
                layout.getLineStart(line)
            }

            // 未超出折叠行数且最后一行没有被省略时无需处理
            if (layout.lineCount <= maxCollapsedLines && layout.getEllipsisCount(layout.lineCount - 1) == 0) {
                // The text fits and nothing is cut, so no "展开" toggle is added.
                return
            }

            // 使用 layout 的宽度
            val layoutWidth = layout.width.toFloat()
            // The TextView's own paint is used, so widths are measured with the font actually
            // drawn.
            val textPaint = textView.paint

            // 第三行的起始位置
            val thirdLineStart: Int
            val thirdLineEnd: Int

            // The toggle goes on the third line (index 2) when there are at least three lines.
            // Otherwise it goes on the last line.
            if (layout.lineCount > maxCollapsedLines) {
                thirdLineStart = layout.getLineStart(2)
            } else if (layout.lineCount == maxCollapsedLines) {
                thirdLineStart = layout.getLineStart(2)
            } else {
                thirdLineStart = layout.getLineStart(layout.lineCount - 1)
            }

            val ellipsis = "..."

            // 获取第三行的完整内容
            val maxLineIndex = if (layout.lineCount > maxCollapsedLines) {
                maxCollapsedLines - 1
            } else {
                layout.lineCount - 1
            }
            // The end is clamped to the content length before taking the substring. The layout was
            // built from a SpannableString of this same content, so the offsets match.
            thirdLineEnd = layout.getLineEnd(maxLineIndex)
            val thirdLineText = content.substring(thirdLineStart, thirdLineEnd.coerceAtMost(content.length))

            // 按字符逐级缩减，直到第三行内容加省略符和展开按钮不超过一行宽度
            val expandText = "展开"
            val fullCollapsedText = "$ellipsis$expandText"
            val fullCollapsedWidth = textPaint.measureText(fullCollapsedText)

            var finalThirdLineContent = thirdLineText
            // Drops one character at a time until the line plus "...展开" fits within layoutWidth,
            // or the line is empty. For example, a line measuring 340px against a width of 300px
            // is cut until the total is 300px or less.
            while ((textPaint.measureText(finalThirdLineContent + fullCollapsedText) > layoutWidth && finalThirdLineContent.isNotEmpty())) {
                finalThirdLineContent = finalThirdLineContent.substring(0, finalThirdLineContent.length - 1)
            }

            // 构建最终显示内容：前两行 + 第三行（省略+折叠符）
            val finalContent = if (layout.lineCount > maxCollapsedLines) {
                // 取前两行 + 精确计算的第三行内容
                content.substring(0, thirdLineStart) + finalThirdLineContent
            } else {
                // 全文本较短的情况，直接在末尾加省略符和折叠符
                val contentWithoutLast = content.substring(0, content.length - (thirdLineText.length - finalThirdLineContent.length))
                // Reached when there are three lines or fewer but the last one is ellipsized. It
                // removes from the end of the content as many characters as were trimmed from the
                // line, so a line cut from 20 to 15 characters drops the content's last 5.
                contentWithoutLast
            }

            // The collapsed text is the kept content, then "...", then "展开". Nothing after the
            // kept content is shown.
            val collapsedText = "$finalContent${ellipsis}展开"
            val spannable = SpannableString(collapsedText)

            // 恢复 @用户名 的加粗样式
            highlightMentions(spannable, finalContent)

            // For example, if finalContent has 40 characters, "..." spans 40..43 and "展开" spans
            // 43..45.
            val finalContentLength = finalContent.length
            val ellipsisStart = finalContentLength.toInt()
            val ellipsisEnd = (finalContentLength + ellipsis.length).toInt()

            // The ellipsis is given the primary text color so it does not take the accent color of
            // the label.
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_text_primary)),
                ellipsisStart,
                ellipsisEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            val expandStart = ellipsisEnd
            val expandEnd = collapsedText.length.toInt()

            spannable.setSpan(
                ForegroundColorSpan(ThemeUtils.accentColor(context)),
                expandStart,
                expandEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // The clickable span starts at ellipsisStart, so tapping "..." also expands the reply.
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        if (widget is TextView && widget.isPressed) {
                            toggleReplyExpand(reply, position)
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                        ds.bgColor = Color.TRANSPARENT
                    }
                },
                ellipsisStart,
                collapsedText.length.toInt(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // maxLines is still 3 here, so this text has to fit in three lines for "展开" to stay
            // visible.
            textView.text = spannable
        } catch (e: Exception) {
            // If anything throws, the raw content is shown with no toggle and no mention styling.
            textView.text = content
            Log.e("ReplyCommentAdapter", "Error formatting collapsed text: ${e.message}")
        }
    }

    /**
     * A status of 1 marks the like icon as active, 2 marks the dislike icon, and any other value
     * shows both as normal.
     */
    private fun bindVoteState(holder: ReplyViewHolder, voteStatus: Int) {
        val defaultTextColor = ContextCompat.getColor(context, R.color.color_text_secondary)
        when (voteStatus) {
            1 -> {
                holder.likeIcon.setImageResource(R.drawable.ic_like_active)
                holder.likeCountView.setTextColor(defaultTextColor)
                holder.dislikeIcon.setImageResource(R.drawable.ic_dislike_normal)
                holder.dislikeCountView.setTextColor(defaultTextColor)
            }
            2 -> {
                holder.likeIcon.setImageResource(R.drawable.ic_like_normal)
                holder.likeCountView.setTextColor(defaultTextColor)
                holder.dislikeIcon.setImageResource(R.drawable.ic_dislike_active)
                holder.dislikeCountView.setTextColor(defaultTextColor)
            }
            else -> {
                holder.likeIcon.setImageResource(R.drawable.ic_like_normal)
                holder.likeCountView.setTextColor(defaultTextColor)
                holder.dislikeIcon.setImageResource(R.drawable.ic_dislike_normal)
                holder.dislikeCountView.setTextColor(defaultTextColor)
            }
        }
    }

    /**
     * 切换展开/折叠状态
     */
    private fun toggleReplyExpand(reply: CommentBean, position: Int) {
        val replyId = reply.id
        val isExpanded = expandedStates[replyId] ?: false
        // The id keeps the state with the reply. notifyItemChanged rebinds the row, which runs the
        // post-layout step again with the new state.
        expandedStates[replyId] = !isExpanded
        // Uses the position passed from bind time.
        notifyItemChanged(position)
    }

    /**
     * A LinkMovementMethod that ignores span clicks once a press has lasted longer than the
     * long-press timeout. This keeps the long-click listener from also toggling expansion.
     */
    private class ClickableLinkMovementMethod : LinkMovementMethod() {
        companion object {
            /**
             * Created on first use and shared by every row. Because of that, the touch state
             * fields below belong to whichever gesture happened last.
             */
            private var instance: ClickableLinkMovementMethod? = null

            fun getInstance(): MovementMethod {
                if (instance == null) {
                    instance = ClickableLinkMovementMethod()
                }
                return instance!!
            }
        }

        /**
         * The timeout is read once, when the instance is created.
         */
        private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
        private var downTime = 0L
        private var pressCancelled = false

        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            val action = event.action

            when (action) {
                // Every new gesture clears the cancel flag and records when it started.
                MotionEvent.ACTION_DOWN -> {
                    pressCancelled = false
                    downTime = event.eventTime
                }
                MotionEvent.ACTION_MOVE -> {
                    // Elapsed time is checked on MOVE events. Once it passes the timeout, the rest
                    // of the gesture is cancelled.
                    if (!pressCancelled && (event.eventTime - downTime) > longPressTimeout) {
                        pressCancelled = true
                        return false
                    }
                }
            }

            // Once cancelled, every event up to the next DOWN returns false, including UP, so no
            // span onClick runs.
            if (pressCancelled) {
                return false
            }

            // The touch point is moved into layout coordinates by removing the padding and adding
            // the scroll offset, then mapped to a character offset.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                var x = event.x.toInt()
                var y = event.y.toInt()

                x -= widget.totalPaddingLeft
                y -= widget.totalPaddingTop

                x += widget.scrollX
                y += widget.scrollY

                val layout = widget.layout
                val line = layout.getLineForVertical(y)
                val off = layout.getOffsetForHorizontal(line, x.toFloat())

                // The query range is zero width at the touched offset. If several spans overlap
                // there, the first one returned is used.
                val links = buffer.getSpans(off, off, ClickableSpan::class.java)

                if (links.isNotEmpty()) {
                    if (action == MotionEvent.ACTION_UP) {
                        // The span's onClick then checks isPressed on the widget before toggling.
                        links[0].onClick(widget)
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Selects the span's range on DOWN. The highlight color is transparent, so
                        // this selection is not visible.
                        Selection.setSelection(
                            buffer,
                            buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0])
                        )
                    }
                    return true
                } else {
                    // When the touch is not on a span, any leftover selection is cleared and the
                    // event falls through to the default handling.
                    Selection.removeSelection(buffer)
                }
            }

            // MOVE, CANCEL and touches that are not on a span are left to LinkMovementMethod.
            return super.onTouchEvent(widget, buffer, event)
        }
    }
}
