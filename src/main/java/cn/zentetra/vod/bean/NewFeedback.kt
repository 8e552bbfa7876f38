/*
 * Models a feedback entry and a feedback-type option whose computed properties expose the same
 * fields under other names, turn blank strings into null and map the numeric status to a label.
 * buildFeedbackBean copies an entry's content, film name and reply into a FeedbackBean.
 */
package cn.zentetra.vod.bean

object NewFeedback {
    data class Item(
        val id: Int = 0,
        val uid: Int = 0,
        val uname: String = "",
        val filmId: Int = 0,
        val filmName: String = "",
        val filmCover: String = "",
        val feedbackType: String = "",
        val playSource: String? = null,
        val content: String = "",
        val rewardGold: Int = 0,
        val status: Int = 0,
        val needReview: Boolean = false,
        val vipOnly: Boolean = false,
        val adminReply: String = "",
        val createdAt: String = ""
    ) {
        val hasAdminReply: Boolean get() = !adminReply.isBlank()
        /**
         * Blank covers whitespace-only text too, so a reply of only spaces yields null like an
         * empty one.
         */
        val adminReplyOrNull: String? get() = if (adminReply.isBlank()) null else adminReply
        val filmCoverOrNull: String? get() = if (filmCover.isBlank()) null else filmCover
        /**
         * Only status 1 and 2 have their own labels; 0, negatives and any other code fall to the
         * default label.
         */
        val statusLabel: String
            get() = when (status) {
                1 -> "已忽略"
                2 -> "已处理"
                else -> "待处理"
            }

        val displayTime: String get() = createdAt
        val kind: String get() = feedbackType
        val playSourceName: String? get() = playSource

        // Not provided by this feedback source.
        val remark: String? get() = null
        val tag: String get() = ""
        val userAvatar: String get() = ""

        val userId: Int get() = uid
        val vodId: Int get() = filmId
        val vodName: String get() = filmName
    }

    data class FeedbackType(
        val code: String = "",
        val name: String = "",
        val rewardGold: Int = 0,
        val needReview: Boolean = false,
        val vipOnly: Boolean = false
    ) {
        val id: String get() = code
    }

    fun buildFeedbackBean(item: Item): FeedbackBean = FeedbackBean().apply {
        value = item.content
        posterTitle = item.filmName
        // A blank reply becomes an empty string.
        reply = item.adminReplyOrNull ?: ""
        // Seconds since the epoch at conversion time, not the entry's createdAt.
        time = System.currentTimeMillis() / 1000
    }
}
