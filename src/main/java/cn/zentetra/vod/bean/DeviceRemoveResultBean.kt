/*
 * Pairs an integer result code with a text message, without annotations.
 */
package cn.zentetra.vod.bean

data class DeviceRemoveResultBean(
    val code: Int,
    val msg: String
)
