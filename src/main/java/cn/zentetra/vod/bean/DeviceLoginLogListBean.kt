/*
 * One page of device login log entries with paging counters; Gson fills each field from its
 * annotated JSON key.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class DeviceLoginLogListBean(
    @SerializedName("list")
    val list: List<DeviceLoginLogBean>,
    @SerializedName("total")
    val total: Int,
    @SerializedName("page")
    val page: Int,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("page_count")
    val pageCount: Int
)
