/*
 * Immutable record of one community group, as listed inside CommunityGroupListBean.
 */
package cn.zentetra.vod.bean

/**
 * All fields are required except group_code and join_qr_code, which default to null.
 */
data class CommunityGroupBean(
    val id: Int,
    val type: String,
    val type_name: String,              // 显示名称
    val name: String,                   // 群组名称
    val icon: String,                   // 图标
    val qr_code: String,                // 群二维码
    val group_number: String,           // 群号
    val group_link: String,             // 群链接
    val description: String,            // 群描述
    val group_code: String? = null,
    val join_qr_code: String? = null    // 加群二维码
)
