/*
 * One auth term entry with its id, code, name, URL, client types and sort value.
 */
package cn.zentetra.vod.bean

data class AuthTermBean(
    val id: Long? = null,
    val code: String? = null,
    val name: String? = null,
    val url: String? = null,
    val clientTypes: String? = null,
    val sort: Int? = null,
)
