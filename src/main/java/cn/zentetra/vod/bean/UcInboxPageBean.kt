/*
 * Carries one page of inbox entries with its paging numbers; an absent list key leaves list null
 * rather than empty.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class UcInboxPageBean(
    @SerializedName("list") val list: List<UcInboxItemBean>? = null,
    @SerializedName("total") val total: Long = 0,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("pageSize") val pageSize: Int = 20,
) {
}
