package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

/**
 * 购买视频
 */
data class PurchaseMovieRecordBean(
    @SerializedName("id")
    val id: Long=0,
    /**
     * 内容id
     */
    @SerializedName("contentId")
    val contentId: Int=0,
    /**
     * 影片标题
     */
    @SerializedName("contentTitle")
    val contentTitle: String?=null,
    /**
     * 封面URL
     */
    @SerializedName("cover")
    val cover: String?=null,
    /**
     * 支付金币数量
     */
    @SerializedName("coinsPaid")
    val coinsPaid: Int=0,
    /**
     * 创建时间
     */
    @SerializedName("createdAt")
    val createdAt: String?=null,
)
