/*
 * Holds one verify_ticket string, which may be null, as an immutable value.
 */
package cn.zentetra.vod.bean

data class GeetestVerifyBean(val verify_ticket: String?)
