/*
 * Immutable event with one type string; equality compares only that string.
 */
package cn.zentetra.vod.bean

data class BindStatusUpdateEvent(val type: String)
