package cn.zentetra.vod.bean

import serialization.JsonKey

/**
 * Null list differs from empty; defaults are page 1, 20 per page.
 */
data class UcInboxPageBean(
    @JsonKey("list") val list: List<UcInboxItemBean>? = null,
    @JsonKey("total") val total: Long = 0,
    @JsonKey("page") val page: Int = 1,
    @JsonKey("pageSize") val pageSize: Int = 20,
) {
}
