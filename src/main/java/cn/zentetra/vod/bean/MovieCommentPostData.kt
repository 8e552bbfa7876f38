/*
 * Holds an optional id, AiTaskBean and status, each defaulting to null.
 */
package cn.zentetra.vod.bean

data class MovieCommentPostData(
    val id: Long? = null,
    val aiTask: AiTaskBean? = null,
    val status: Int? = null,
)
