/*
 * Carries one integer mode; as a plain class, instances compare by identity.
 */
package cn.zentetra.vod.bean

class LanguageChangeEvent(val mode: Int)
