package cn.zentetra.vod.bean

/**
 * 举报类型。
 */
data class CommentReportTypeDto(
    val code: String = "",
    val name: String = "",
    val targetType: String? = null,
)
