/*
 * Holds up and down counts, all mutable and zero by default.
 */
package cn.zentetra.vod.bean

data class DiggBean(
    var up: Int = 0,
    var down: Int = 0,
    var user_digg_type: Int = 0, //登录用户的点赞/点踩状态
)
