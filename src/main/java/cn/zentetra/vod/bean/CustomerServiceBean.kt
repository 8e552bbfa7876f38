package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

/**
 * Customer service chat (user-center/user/cs/...): history pages, messages, FAQs and the agent.
 * Data classes, so a message can be copied with its server id and status once sent.
 */
class CustomerServiceBean {

    /**
     * One page of the chat history, with the agent shown in the header.
     */
    data class ChatHistoryBean(
        @SerializedName("list") val listItems: List<ChatMessageBean> = emptyList(),
        @SerializedName("page") val currentPage: Int = 1,
        @SerializedName("page_size") val pageSize: Int = 20,
        @SerializedName("service") val service: ServiceInfoBean? = null,
    )

    /**
     * A chat message. source 1 is the user, 2 the agent. type is "text" or "image" (content is
     * then the picture's address). id stays 0 until the server has stored the message; status is
     * 1 when sent and -1 when sending failed. createTimeMillis is in epoch seconds.
     */
    data class ChatMessageBean(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("type") val type: String = "text",
        @SerializedName("content") val content: String = "",
        @SerializedName("source") val source: Int = 0,
        @SerializedName("create_time") val createTimeMillis: Long = 0L,
        @SerializedName("time_text") val timeText: String = "",
        @SerializedName("status") val status: Int = 0,
        /** Made on this device and not yet confirmed by the server. */
        @Transient val isLocal: Boolean = false,
        /** Movies the agent suggests under its reply. */
        @SerializedName("films") val films: List<VodBean>? = null,
        /** The movie title the agent recognised in the user's request. */
        @SerializedName("recognized_title") val recognizedTitle: String? = null,
        /** True when the requested movie is not in the catalogue. */
        @SerializedName("not_in_catalog") val notInCatalogFlag: Boolean? = null,
        @SerializedName("service_info") val serviceInfo: ServiceInfoBean? = null,
    )

    data class FaqListBean(
        @SerializedName("list") val items: List<FaqBean> = emptyList(),
        @SerializedName("service") val service: ServiceInfoBean? = null,
    )

    data class FaqBean(
        @SerializedName("question") val questionText: String = "",
        @SerializedName("answer") val answerText: String = "",
    )

    /**
     * The stored message as the server returns it after a send.
     */
    data class SendMessageResultBean(
        @SerializedName("message_id") val messageIdValue: Int = 0,
        @SerializedName("message_type") val messageTypeText: String = "",
        @SerializedName("content") val contentText: String = "",
    )

    /**
     * The agent: name and avatar.
     */
    data class ServiceInfoBean(
        @SerializedName("name") val nameText: String? = null,
        @SerializedName("avatar") val avatarUrl: String? = null,
    )

    data class UnreadCountBean(
        @SerializedName("count") val count: Int = 0,
    )
}
