/*
 * Groups the challenge, validate and seccode strings into one immutable value.
 */
package cn.zentetra.vod.bean

data class GeetestResult(
    val challenge: String,
    val validate: String,
    val seccode: String
)
