package app.message

import app.api.ApiEndpoints
import cn.zentetra.vod.bean.MessageBean.ExtraDataBean
import cn.zentetra.vod.bean.MessageBean.FromUserBean
import cn.zentetra.vod.bean.MessageBean.ListBean
import cn.zentetra.vod.bean.MessageBean.VodInfoBean
import cn.zentetra.vod.bean.UcInboxItemBean
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Turns user-center inbox items ([UcInboxItemBean]) into the message rows the message list binds
 * ([ListBean]), and answers the routing questions the list asks about a row.
 *
 * Item message types (ListBean.messageType) are the API's push types, the same codes
 * JPushHelper.openMessageCenterByType maps to tabs: 1 system message, 2 like, 4 reply,
 * 5 announcement. The inbox category decides the type; an unknown category counts as a system
 * message.
 *
 * The payload is read leniently: each value may come snake_case or camelCase, as a number or as a
 * numeric string, at the top level or (for the video and sender) in a nested object.
 */
object MessageMapper {

    const val TYPE_SYSTEM = 1
    const val TYPE_LIKE = 2
    const val TYPE_REPLY = 4
    const val TYPE_ANNOUNCEMENT = 5

    private val CUSTOMER_SERVICE_SUB_TYPES = setOf(
        "cs_reply", "customer_service", "customer_service_reply", "cs_message", "service_reply",
    )
    private val CUSTOMER_SERVICE_CATEGORIES = setOf("customer_service", "cs", "service")
    private val FEEDBACK_SUB_TYPES = setOf(ApiEndpoints.FEEDBACK_REPLY_TYPE, ApiEndpoints.FEEDBACK_RESULT_TYPE)
    private val WANT_SEE_SUB_TYPES = setOf(ApiEndpoints.WANT_SEE_REPLY_TYPE, ApiEndpoints.WANT_SEE_RESULT_TYPE)

    /** Inbox category -> item message type. */
    @JvmStatic
    fun messageTypeOf(category: String?): Int = when (category?.trim()?.lowercase()) {
        "like", "likes" -> TYPE_LIKE
        "reply", "replies", "comment" -> TYPE_REPLY
        "announcement", "announcements", "notice" -> TYPE_ANNOUNCEMENT
        else -> TYPE_SYSTEM
    }

    @JvmStatic
    fun toListBean(item: UcInboxItemBean): ListBean {
        val bean = ListBean()
        val payload: JsonObject? = item.payload?.takeIf { it.isJsonObject }?.asJsonObject

        bean.setItemId(item.itemId)
        bean.setMessageType(messageTypeOf(item.category))
        // A customer-service category without a subType still routes as a customer-service reply.
        val subType = item.subType?.takeIf { it.isNotBlank() }
            ?: item.category.takeIf { it.lowercase() in CUSTOMER_SERVICE_CATEGORIES }
        bean.setSubType(subType)
        bean.setTitle(item.title)
        // The list row shows the summary when there is one; the full content goes to the detail
        // page through bodyHtml.
        val summary = item.summary?.takeIf { it.isNotBlank() }
        bean.setContent(summary ?: item.content)
        bean.setBodyHtml(item.content?.takeIf { it.isNotBlank() } ?: summary)
        bean.setStatus(if (item.read) 1 else 0)
        bean.setCreateTime(item.createdAt)
        bean.setFormatTime(formatCreatedAt(item.createdAt))

        if (payload != null) {
            val messageId = int(payload, "message_id", "messageId", "id")
            if (messageId > 0) bean.setMessageId(messageId)
            bean.setRelatedId(
                int(
                    payload, "related_id", "relatedId", "feedback_id", "feedbackId",
                    "guestbook_id", "guestbookId", "want_see_id", "wantSeeId", "row_id", "rowId",
                ),
            )
            bean.setUserId(int(payload, "user_id", "userId"))

            val sender = obj(payload, "from_user", "fromUser", "sender", "actor")
            val senderId = int(payload, "sender_id", "senderId", "actor_id", "actorId")
                .takeIf { it > 0 } ?: sender?.let { int(it, "user_id", "userId", "id") } ?: 0
            val senderName = str(payload, "sender_name", "senderName", "actor_name", "actorName")
                ?: sender?.let { str(it, "user_nick_name", "userNickName", "nickname", "nickName", "user_name", "userName", "name") }
            val senderPortrait = str(payload, "sender_portrait", "senderPortrait", "actor_portrait", "actorPortrait", "avatar")
                ?: sender?.let { str(it, "user_portrait", "userPortrait", "portrait", "avatar") }
            bean.setSenderId(senderId)
            bean.setSenderName(senderName)
            bean.setSenderPortrait(senderPortrait)
            if (sender != null || senderId > 0 || senderName != null) {
                val from = FromUserBean()
                from.setUserId(senderId)
                from.setUserName(sender?.let { str(it, "user_name", "userName", "name") } ?: senderName)
                from.setUserNickName(sender?.let { str(it, "user_nick_name", "userNickName", "nickname", "nickName") } ?: senderName)
                from.setUserPortrait(senderPortrait)
                bean.setFromUser(from)
            }

            val vod = obj(payload, "vod_info", "vodInfo", "vod")
            val vodId = int(payload, "vod_id", "vodId").takeIf { it > 0 }
                ?: vod?.let { int(it, "vod_id", "vodId", "id") } ?: 0
            if (vodId > 0) {
                val info = VodInfoBean()
                info.setVodId(vodId)
                info.setVodName(str(payload, "vod_name", "vodName") ?: vod?.let { str(it, "vod_name", "vodName", "name") })
                info.setVodPic(str(payload, "vod_pic", "vodPic") ?: vod?.let { str(it, "vod_pic", "vodPic", "pic", "cover") })
                vod?.let {
                    info.setVodArea(str(it, "vod_area", "vodArea"))
                    info.setVodBlurb(str(it, "vod_blurb", "vodBlurb"))
                    info.setVodRemarks(str(it, "vod_remarks", "vodRemarks"))
                    info.setVodYear(str(it, "vod_year", "vodYear"))
                }
                bean.setVodInfo(info)
            }

            val extra = ExtraDataBean()
            extra.setVodId(vodId)
            extra.setCommentId(int(payload, "comment_id", "commentId"))
            extra.setParentCommentId(int(payload, "parent_comment_id", "parentCommentId"))
            extra.setActorMemberGroupId(
                int(payload, "actorMemberGroupId", "actor_member_group_id", "member_group_id", "memberGroupId"),
            )
            bean.setExtraData(extra)
        }
        return bean
    }

    /** A reply from customer service, opened in the customer-service chat. */
    @JvmStatic
    fun isCustomerServiceReply(item: ListBean?): Boolean {
        val subType = item?.subType?.trim()?.lowercase() ?: return false
        return subType in CUSTOMER_SERVICE_SUB_TYPES || subType in CUSTOMER_SERVICE_CATEGORIES
    }

    /** The message points at a video (a like or reply on a comment under it). */
    @JvmStatic
    fun hasVodReference(item: ListBean?): Boolean {
        val vod = item?.vodInfo ?: return false
        return vod.vodId > 0
    }

    /** A reply to, or the result of, the user's feedback; [getRowType] is then the feedback id. */
    @JvmStatic
    fun isFeedbackReply(item: ListBean?): Boolean =
        item?.subType?.trim()?.lowercase() in FEEDBACK_SUB_TYPES

    /** A reply to, or the result of, a want-see request; [getRowType] is then the guestbook id. */
    @JvmStatic
    fun isWantSeeReply(item: ListBean?): Boolean =
        item?.subType?.trim()?.lowercase() in WANT_SEE_SUB_TYPES

    /** The id of the record the message is about (feedback or want-see row); 0 when there is none. */
    @JvmStatic
    fun getRowType(item: ListBean?): Int = item?.relatedId ?: 0

    /**
     * "2026-01-02T10:20:30+08:00" -> "2026-01-02 10:20". Epoch-second strings and blanks give null,
     * which leaves the list to format createTime itself.
     */
    @JvmStatic
    fun formatCreatedAt(createdAt: String?): String? {
        val raw = createdAt?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (raw.all { it.isDigit() }) return null
        val text = raw.replace('T', ' ')
        val match = Regex("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2})").find(text)
        return match?.groupValues?.get(1) ?: text
    }

    private fun element(o: JsonObject, vararg keys: String): JsonElement? {
        for (k in keys) {
            val e = o.get(k)
            if (e != null && !e.isJsonNull) return e
        }
        return null
    }

    private fun obj(o: JsonObject, vararg keys: String): JsonObject? =
        element(o, *keys)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun str(o: JsonObject, vararg keys: String): String? {
        for (k in keys) {
            val e = o.get(k) ?: continue
            if (e.isJsonPrimitive) {
                val s = e.asString
                if (s.isNotBlank()) return s
            }
        }
        return null
    }

    private fun int(o: JsonObject, vararg keys: String): Int {
        for (k in keys) {
            val e = o.get(k) ?: continue
            if (!e.isJsonPrimitive) continue
            val p = e.asJsonPrimitive
            val v = if (p.isNumber) p.asNumber.toInt() else p.asString.trim().toDoubleOrNull()?.toInt()
            if (v != null) return v
        }
        return 0
    }
}
