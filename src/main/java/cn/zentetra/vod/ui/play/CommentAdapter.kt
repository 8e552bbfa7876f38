/*
 * Binds each comment row: author name, time, like and dislike counts, body text that can be folded
 * or unfolded, avatar, level badge, vote icons, and a nested list of replies. For each row,
 * convert fills the fields in a fixed order, then hands the text folding and reply paging to
 * helpers. Each helper changes a value on the CommentBean and then calls notifyItemChanged, so the
 * row is rebound from that value. Reply taps are passed to the open hooks along with the parent
 * comment, which lets a subclass handle them.
 */
package cn.zentetra.vod.ui.play

import android.content.Context
import android.graphics.Color
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.session.CountFormatter
import app.session.UserLevelHelper
import app.session.UserSession

import com.bumptech.glide.request.RequestOptions

import cn.zentetra.vod.R
import cn.zentetra.vod.bean.CommentBean

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import com.bumptech.glide.signature.ObjectKey

import app.config.ThemeUtils

import com.bumptech.glide.load.resource.bitmap.CircleCrop

/**
 * 评论列表适配器
 * 支持评论正文的折叠/展开，以及两层回复列表的展开/收起
 */
open class CommentAdapter(private val context: Context) : 
    BaseQuickAdapter<CommentBean, BaseViewHolder>(R.layout.item_enhanced_comment) {
    
    /**
     * 回复项的回调，由子类覆盖
     */
    open fun onReplyClick(reply: CommentBean, parentComment: CommentBean) {}
    /**
     * Subclass hook for reply actions. parentIndex is looked up in data when the tap happens, not
     * when the row is bound, so it follows rows that were inserted or removed above; it is -1 if
     * the parent is no longer in data.
     */
    open fun onReplyActionClick(reply: CommentBean, position: Int, type: String, parentComment: CommentBean, parentIndex: Int) {}
    open fun onReplyItemAction(reply: CommentBean, position: Int, parentComment: CommentBean, parentIndex: Int) {}

    // 评论正文折叠时显示的最大行数
    private val collapsedLineCount = 6
    
    /**
     * BaseQuickAdapter calls this for every bind and every notifyItemChanged. Each branch below
     * sets visibility, text and listeners again, because a recycled view keeps whatever the
     * previous item left in it.
     */
    override fun convert(helper: BaseViewHolder, item: CommentBean?) {
        item ?: return
        
        // 1. 基本信息
        helper.setText(R.id.tvUser, item.f())
        // The time label comes from CountFormatter using the item's l() and r() values, not from
        // formatRelativeTime.
        helper.setText(cn.zhuzhumeiju.android.R.id.tvTime, CountFormatter.format(item.l(), item.r()))
        helper.setText(R.id.tvLikeCount, item.m().toString())
        helper.setText(R.id.tvDislikeCount, item.b().toString())
        
        // 2. 根据用户等级设置用户名颜色
        bindUserNameColor(helper, item)

        
        // 3. 评论正文
        val tvComment = helper.getView<TextView>(R.id.tvComment)
        // Read once here; it only chooses the label on the reply button and is separate from the
        // size of the s() list used for the nested replies.
        val replyCount = item.h()

        val fullText = item.a()
        // LinkMovementMethod paints a highlight on a pressed ClickableSpan; making it transparent
        // stops the "收起"/"展开" link from flashing a background.
        tvComment.highlightColor = Color.TRANSPARENT

        // The result of B() picks between the two layouts. toggleCommentExpansion flips it with Q
        // and rebinds, which brings control back here.
        if (item.B()) {
            // 展开状态：显示完整内容，末尾附加“收起”
            val displayText = "$fullText  收起"
            val spannable = android.text.SpannableString(displayText)
            // Skips the two spaces placed before the link, so the accent color and the click cover
            // only "收起". For fullText "abc", displayText is "abc  收起", startPos is 5 and endPos is
            // 7.
            val startPos = fullText.length + 2
            val endPos = displayText.length
            spannable.setSpan(
                ForegroundColorSpan(ThemeUtils.accentColor(context)),
                startPos,
                endPos,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // helper.layoutPosition is read when the tap happens, so the rebind goes to the row's
            // current position even if items moved after binding.
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    toggleCommentExpansion(item, helper.layoutPosition)
                }
                // Overrides the default link look: no underline and no background, so the link
                // shows only through the accent color.
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.bgColor = Color.TRANSPARENT
                }
            }, startPos, endPos, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvComment.text = spannable
            tvComment.movementMethod = LinkMovementMethod.getInstance()
            // Clears the limit that the collapsed branch may have left on this recycled TextView.
            tvComment.maxLines = Int.MAX_VALUE
        } else {
            // 收起状态：限制行数，超出时以省略号加“展开”结尾
            tvComment.maxLines = collapsedLineCount
            tvComment.text = fullText
            // textView.layout and lineCount exist only after measuring. Posting delays
            // ellipsizeText until the view has been laid out with the six-line limit.
            tvComment.post {
                ellipsizeText(tvComment, fullText, item, helper)
            }
        }
        
        // 设置回复按钮
        if (replyCount > 0) {
            // 有回复时显示回复数
            helper.setVisible(R.id.btnReply, true)
            // The button is visible in both branches; only the label changes. With h() = 3 it
            // reads "回复(3)".
            helper.setText(R.id.btnReply, "回复(${replyCount})")
        } else {
            // 没有回复时只显示“回复”
            helper.setVisible(R.id.btnReply, true)
            helper.setText(R.id.btnReply, "回复")
        }
        
        // 4. 加载用户头像
        val ivAvatar = helper.getView<ImageView>(R.id.ivAvatar)
        // Avatar, badge and vote icons are set on every bind, so no previous item's image remains.
        loadAvatar(ivAvatar, item)
        
        // 5. 加载用户等级标识
        bindUserLevel(helper, item)
        
        // 6. 点赞/点踩状态
        bindLikeState(helper, item.w())
        
        // 7. 注册子控件点击
        helper.addOnClickListener(R.id.btnReply)
        // These ids are reported through BaseQuickAdapter's item-child click listener; the reply,
        // like and dislike actions live there, not in this class.
        helper.addOnClickListener(R.id.btnLike)
        helper.addOnClickListener(R.id.btnDislike)
        
        // 8. 回复列表（两层评论架构）
        val rvReplies = helper.getView<RecyclerView>(R.id.rvReplies)
        val tvExpandReplies = helper.getView<TextView>(R.id.tvExpandReplies)
        
        // Each of the three branches that fail (s() null, empty, or no count to show) hides both
        // the list and the toggle, so a recycled row never shows old replies.
        if (item.s() != null) {
            val allReplies = item.s()
            if (allReplies.isNotEmpty()) {
                val totalReplies = allReplies.size
                // How many replies to show comes from o(): zero or less means one reply, otherwise
                // o() capped at the list size. With 5 replies: o() = 0 gives 1, o() = 3 gives 3,
                // o() = 9 gives 5.
                val shouldShowCount = if (item.o() <= 0) {
                    if (totalReplies > 0) 1 else 0
                } else {
                    minOf(item.o(), totalReplies)
                }

                if (shouldShowCount > 0) {
                    rvReplies.visibility = View.VISIBLE
                    // A new LinearLayoutManager and a new child adapter are created on every bind,
                    // each holding the first shouldShowCount replies and the parent comment.
                    rvReplies.layoutManager = LinearLayoutManager(context)
                    
                    // 传递父评论，供回复项回调使用
                    rvReplies.adapter = createReplyAdapter(
                        allReplies.subList(0, shouldShowCount),
                        item
                    )
                    // Turns off nested scrolling so the reply list does not scroll by itself
                    // inside the outer comment list.
                    rvReplies.isNestedScrollingEnabled = false

                    // Chooses the toggle. One reply means no toggle. All replies shown (more than
                    // one) gives "收起". One shown out of several gives "展开N条回复". Some but not all
                    // shown gives "展开更多".
                    if (totalReplies == 1) {
                        // 只有1条回复时不显示展开/收起按钮
                        tvExpandReplies.visibility = View.GONE
                    } else if (shouldShowCount == totalReplies && shouldShowCount > 1) {
                        // 已显示全部回复且多于1条时显示“收起”
                        tvExpandReplies.visibility = View.VISIBLE
                        tvExpandReplies.text = "收起"
                        tvExpandReplies.setCompoundDrawablesWithIntrinsicBounds(
                            null, null,
                            ContextCompat.getDrawable(context, R.drawable.ic_arrow_up),
                            null
                        )
                        tvExpandReplies.setOnClickListener {
                            // Calls R with 0 and rebinds. If o() then returns 0, the count rule
                            // above shows one reply again.
                            item.R(0)
                            notifyItemChanged(helper.layoutPosition)
                        }
                    } else if (shouldShowCount == 1 && totalReplies > 1) {
                        // 只显示了1条且还有更多回复时显示“展开N条回复”
                        tvExpandReplies.visibility = View.VISIBLE
                        // With 5 replies and 1 shown, this gives 4, so the label reads "展开4条回复".
                        val remainingCount = totalReplies - shouldShowCount
                        tvExpandReplies.text = "展开${remainingCount}条回复"
                        tvExpandReplies.setCompoundDrawablesWithIntrinsicBounds(
                            null, null,
                            ContextCompat.getDrawable(context, R.drawable.ic_arrow_down),
                            null
                        )
                        tvExpandReplies.setOnClickListener {
                            // Calls R with 4 and then rebinds the row.
                            item.R(4)
                            notifyItemChanged(helper.layoutPosition)
                        }
                    } else {
                        // 其余情况
                        tvExpandReplies.visibility = View.VISIBLE
                        if ((totalReplies - shouldShowCount) > 0) {
                            // 还有未显示的回复
                            tvExpandReplies.text = "展开更多"
                            tvExpandReplies.setCompoundDrawablesWithIntrinsicBounds(
                                null, null,
                                ContextCompat.getDrawable(context, R.drawable.ic_arrow_down),
                                null
                            )
                            tvExpandReplies.setOnClickListener {
                                // Calls R with the current count plus ten. If o() then returns 13
                                // out of 20 replies, 13 are shown; with 8 replies the cap shows
                                // all 8 and the toggle becomes "收起".
                                item.R(shouldShowCount + 10)
                                notifyItemChanged(helper.layoutPosition)
                            }
                        } else {
                            // 已全部显示
                            tvExpandReplies.text = "收起"
                            tvExpandReplies.setCompoundDrawablesWithIntrinsicBounds(
                                null, null,
                                ContextCompat.getDrawable(context, R.drawable.ic_arrow_up),
                                null
                            )
                            tvExpandReplies.setOnClickListener {
                                item.R(0)
                                notifyItemChanged(helper.layoutPosition)
                            }
                        }
                    }
                } else {
                    rvReplies.visibility = View.GONE
                    tvExpandReplies.visibility = View.GONE
                }
            } else {
                rvReplies.visibility = View.GONE
                tvExpandReplies.visibility = View.GONE
            }
        } else {
            rvReplies.visibility = View.GONE
            tvExpandReplies.visibility = View.GONE
        }
    }
    
    /**
     * 创建回复列表适配器
     * @param replies 回复列表
     * @param parentComment 父评论
     */
    open fun createReplyAdapter(replies: List<CommentBean>, parentComment: CommentBean): ReplyCommentAdapter {
        // Three lambdas link the child adapter to this one. Each one captures parentComment, so
        // the hooks know which top-level comment the reply belongs to.
        return ReplyCommentAdapter(
            context,
            replies,
            { reply ->
                // 当用户点击回复时调用，传递父评论到回调
                onReplyClick(reply, parentComment)
            },
            { reply, position, action ->
                // 转发给本适配器，附带父评论在列表中的位置
                val parentIndex = data.indexOf(parentComment)
                // The qualified this points the call at this adapter's open hook, even though the
                // call is written inside a lambda passed to ReplyCommentAdapter.
                this@CommentAdapter.onReplyActionClick(reply, position, action, parentComment, parentIndex)
            },
            { reply, position ->
                // 转发给本适配器，附带父评论在列表中的位置
                val parentIndex = data.indexOf(parentComment)
                this@CommentAdapter.onReplyItemAction(reply, position, parentComment, parentIndex)
            }
        )
    }
    
    /**
     * 切换评论正文的展开状态
     */
    private fun toggleCommentExpansion(comment: CommentBean, position: Int) {
        // Flips the value read by B() and rebinds the one row; convert then picks the expanded or
        // collapsed branch.
        comment.Q(!comment.B())
        notifyItemChanged(position)
    }
    
    /**
     * 超出折叠行数时，截断最后一行并在末尾追加可点击的“...展开”
     */
    private fun ellipsizeText(textView: TextView, fullText: String, item: CommentBean, helper: BaseViewHolder) {
        // Keeps the plain text when it fits in collapsedLineCount lines and the last laid-out line
        // reports no ellipsized characters. The Elvis makes a missing layout count as zero.
        if (textView.lineCount <= collapsedLineCount && textView.layout?.getEllipsisCount(textView.lineCount - 1) ?: 0 <= 0) {
            return
        }
        
        try {
            val layout = textView.layout
            var charactersToKeep = 0
            for (line in 0 until collapsedLineCount - 1) {
                if (line < layout.lineCount) {
                    charactersToKeep += layout.getLineEnd(line) - layout.getLineStart(line)
                }
            }
            
            // 折叠显示的最后一行之前的全部文本
            val collapsedText = fullText.substring(0, layout.getLineStart(collapsedLineCount - 1))
            
            // 折叠显示的最后一行
            val lastLineStart = layout.getLineStart(collapsedLineCount - 1)
            // Uses the layout of the unclipped text to find the sixth visible line (index 5). If
            // there are fewer lines, the index lookup throws, and the catch below shows the full
            // text.
            val lastLineEnd = layout.getLineEnd(collapsedLineCount - 1)
            // Caps the end at the string length so substring cannot pass the end of fullText.
            val lastLineText = fullText.substring(lastLineStart, lastLineEnd.coerceAtMost(fullText.length))

            val expandText = "..." + "展开"
            val paint = textView.paint
            var expandTextWidth = paint.measureText(expandText)
            var availableWidth = layout.width

            // 截短最后一行，直到能放下“...展开”
            var truncatedLastLine = lastLineText
            // Removes one character from the end at a time until the shortened line plus "...展开"
            // fits inside the layout width. The isNotEmpty check stops the loop if even an empty
            // line plus the link is too wide.
            while (paint.measureText(truncatedLastLine + expandText) > availableWidth && truncatedLastLine.isNotEmpty()) {
                truncatedLastLine = truncatedLastLine.substring(0, truncatedLastLine.length - 1)
            }
            
            val finalText = collapsedText + truncatedLastLine
            // If finalText has 100 characters, "..." covers 100 to 103 and "展开" covers 103 to 105.
            // The spans below use those ranges.
            val fullCollaspedText = finalText + "..." + "展开"
            
            val spannable = android.text.SpannableString(fullCollaspedText)

            // 省略号使用正文颜色
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_text_primary)),
                finalText.length,
                finalText.length + "...".length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            
            // “展开”使用主题强调色
            val expandStart = finalText.length + "...".length
            // "展开" uses the same accent color as "收起" in the expanded branch, so both links look
            // alike.
            spannable.setSpan(
                ForegroundColorSpan(ThemeUtils.accentColor(context)),
                expandStart,
                fullCollaspedText.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            
            // 点击省略号或“展开”时展开全文
            spannable.setSpan(
                object : ClickableSpan() {
                    // Tapping the ellipsis or "展开" calls the same toggle as "收起", so both
                    // directions go through Q and a rebind.
                    override fun onClick(widget: View) {
                        toggleCommentExpansion(item, helper.layoutPosition)
                    }
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                        ds.bgColor = Color.TRANSPARENT
                    }
                },
                finalText.length,
                fullCollaspedText.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            
            // The collapsed text is built to fit in six lines by itself. Setting it replaces the
            // plain fullText from convert, and LinkMovementMethod makes the span respond to taps.
            textView.text = spannable
            textView.movementMethod = LinkMovementMethod.getInstance()
        } catch (e: Exception) {
            // 出错时显示原文
            textView.text = fullText
        }
    }
    
    /**
     * 格式化相对时间（时间戳单位为秒）
     */
    private fun formatRelativeTime(timestamp: Long): String {
        val now = System.currentTimeMillis() / 1000
        val diff = now - timestamp

        return when {
            diff < 60 -> "刚刚"
            diff < 3600 -> "${diff / 60}分钟前"
            diff < 86400 -> "${diff / 3600}小时前"
            diff < 604800 -> "${diff / 86400}天前"
            diff < 2592000 -> "${diff / 604800}周前"
            else -> "${diff / 2592000}个月前"
        }
    }
    
    /**
     * 加载头像
     */
    private fun loadAvatar(ivAvatar: ImageView, item: CommentBean) {
        // Checks four avatar sources in order: the signed-in user's own profile, q() on the
        // comment, d() on y(), and a URL built by UserLevelHelper from x() and the level name. The
        // first usable one is loaded.
        val currentUserId = UserSession.userInfo?.m()
        if (currentUserId != null && currentUserId == item.x()) {
            val avatarUrl = UserLevelHelper.normalizeUrl(UserSession.userInfo?.D())
            if (avatarUrl.isNullOrEmpty()) {
                Glide.with(context)
                    .load(R.drawable.ic_default_avator)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(ivAvatar)
            } else {
                // A signature set to the current time changes on every bind, and the memory cache
                // is skipped, so the signed-in user's own avatar is fetched again each time it is
                // shown.
                val signatureKey = System.currentTimeMillis().toString()
                Glide.with(context)
                    .load(avatarUrl)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .skipMemoryCache(true)
                    .signature(ObjectKey(signatureKey))
                    .error(R.drawable.ic_default_avator)
                    .placeholder(R.drawable.ic_default_avator)
                    .into(ivAvatar)
            }
            return
        }

        val directAvatarRaw = UserLevelHelper.normalizeUrl(item.q())
        if (!directAvatarRaw.isNullOrEmpty()) {
            // The "?t=" plus c() value only goes into the Glide cache signature, not the request
            // URL. A cached image is reused until either the URL or c() changes.
            val signatureSeed = directAvatarRaw + "?t=" + item.c()
            Glide.with(context)
                .load(directAvatarRaw)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .skipMemoryCache(true)
                .signature(ObjectKey(signatureSeed))
                .error(R.drawable.ic_default_avator)
                .placeholder(R.drawable.ic_default_avator)
                .into(ivAvatar)
            return
        }

        // takeIf turns a null or empty d() into null, so this tier is skipped unless y() gives a
        // non-empty address.
        val rawImage = item.y()?.takeIf { !it.d().isNullOrEmpty() }?.let { info ->
            UserLevelHelper.normalizeUrl(info.d())
        }
        if (!rawImage.isNullOrEmpty()) {
            val signatureSeed = rawImage + "?t=" + item.c()
            Glide.with(context)
                .load(rawImage)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .skipMemoryCache(true)
                .signature(ObjectKey(signatureSeed))
                .error(R.drawable.ic_default_avator)
                .placeholder(R.drawable.ic_default_avator)
                .into(ivAvatar)
            return
        }

        // This last tier always loads something. If y() is null, the level name is null and
        // avatarUrl is built from x() alone. Load failures show ic_default_avator.
        val levelName = item.y()?.a()
        val fallbackUrl = UserLevelHelper.avatarUrl(item.x(), levelName)
        val signatureSeed = fallbackUrl + "?t=" + item.c()
        Glide.with(context)
            .load(fallbackUrl)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .skipMemoryCache(true)
            .signature(ObjectKey(signatureSeed))
            .error(R.drawable.ic_default_avator)
            .placeholder(R.drawable.ic_default_avator)
            .into(ivAvatar)
    }
    
    /**
     * 加载用户等级标识，当前登录用户优先使用本地用户信息
     */
    private fun bindUserLevel(holder: BaseViewHolder, item: CommentBean) {
        // Uses the same rule as bindUserNameColor: if the session user wrote the comment and their
        // profile has b() set, the local profile is used; otherwise the comment's y() is used.
        val ivLevel = holder.getView<ImageView>(cn.zhuzhumeiju.android.R.id.ivUserLevel)
        val isSelf = UserSession.hasSession() &&
            (UserSession.userInfo?.let { it.m() == item.x() } ?: false)

        if (isSelf) {
            val currentUser = UserSession.userInfo
            if (currentUser?.b() != null) {
                // For the signed-in user, the score comes from parseScore on the profile's l().
                // For other authors, it is y().b() with negatives raised to 0.
                val scored = UserLevelHelper.parseScore(currentUser.l())
                UserLevelHelper.loadLevelBadge(
                    ivLevel,
                    "${currentUser.b()?.a()}",
                    scored
                )
                return
            }
        }

        val commentLevel = item.y()
        if (commentLevel != null && commentLevel.a() != null) {
            val scored = commentLevel.b().coerceAtLeast(0)
            UserLevelHelper.loadLevelBadge(
                ivLevel,
                commentLevel.a(),
                scored
            )
            return
        }

        // With no level name from either source, the badge is hidden.
        ivLevel.visibility = View.GONE
    }

    /**
     * 根据用户等级设置用户名颜色
     */
    private fun bindUserNameColor(holder: BaseViewHolder, item: CommentBean) {
        val tvUser = holder.getView<TextView>(R.id.tvUser)
        // 默认颜色
        val defaultColor = ContextCompat.getColor(context, R.color.color_text_primary)

        // 当前登录用户优先使用本地用户信息
        var userColorSet = false
        // A signed-in author whose profile has b() gets a color from the local level name.
        // userColorSet then skips the comment's own level, and the default color is used only if
        // neither source gives a name.
        if (UserSession.hasSession() &&
            (UserSession.userInfo?.let { it.m() == item.x() } ?: false)
        ) {
            val currentUser = UserSession.userInfo
            if (currentUser?.b() != null) {
                val levelName = "${currentUser.b()?.a()}"
                val color = UserLevelHelper.levelColor(context, levelName)
                tvUser.setTextColor(color)
                userColorSet = true
            }
        }

        // 否则使用评论中的用户信息
        if (!userColorSet) {
            val commentLevel = item.y()
            if (commentLevel != null && commentLevel.a() != null) {
                val color = UserLevelHelper.levelColor(context, commentLevel.a())
                tvUser.setTextColor(color)
            } else {
                // 没有等级信息时使用默认颜色
                tvUser.setTextColor(defaultColor)
            }
        }
    }
    
    /**
     * 绑定点赞/点踩状态：1 为已点赞，2 为已点踩
     */
    private fun bindLikeState(holder: BaseViewHolder, likeState: Int) {
        val ivLike = holder.getView<ImageView>(R.id.ivLike)
        val tvLikeCount = holder.getView<TextView>(R.id.tvLikeCount)
        val ivDislike = holder.getView<ImageView>(R.id.ivDislike)
        val tvDislikeCount = holder.getView<TextView>(R.id.tvDislikeCount)
        // All four labels get the same secondary color in every state; only the like and dislike
        // icons change.
        val defaultColor = ContextCompat.getColor(context, R.color.color_text_secondary)

        // Every branch sets both icons, so a recycled row does not keep an active icon from an
        // earlier item. A w() of 1 marks like active, 2 marks dislike active, and any other value
        // shows both as normal.
        when (likeState) {
            1 -> {
                ivLike.setImageResource(R.drawable.ic_like_active)
                tvLikeCount.setTextColor(defaultColor)
                ivDislike.setImageResource(R.drawable.ic_dislike_normal)
                tvDislikeCount.setTextColor(defaultColor)
            }
            2 -> {
                ivLike.setImageResource(R.drawable.ic_like_normal)
                tvLikeCount.setTextColor(defaultColor)
                ivDislike.setImageResource(R.drawable.ic_dislike_active)
                tvDislikeCount.setTextColor(defaultColor)
            }
            else -> {
                ivLike.setImageResource(R.drawable.ic_like_normal)
                tvLikeCount.setTextColor(defaultColor)
                ivDislike.setImageResource(R.drawable.ic_dislike_normal)
                tvDislikeCount.setTextColor(defaultColor)
            }
        }
    }

}
