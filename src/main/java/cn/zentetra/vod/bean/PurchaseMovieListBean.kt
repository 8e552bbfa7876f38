package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

/**
 * 购买视频列表
 */
data class PurchaseMovieListBean(
    @SerializedName("list")
    val list: List<PurchaseMovieRecordBean>? = null,
    /**
     * 总条数
     */
    @SerializedName("total")
    val total: Long=0,
    /**
     * 当前页码（从 1 开始）
     */
    @SerializedName("page")
    val page: Int=1,
    /**
     * 每页条数
     */
    @SerializedName("limit")
    val limit: Int=20,
)
