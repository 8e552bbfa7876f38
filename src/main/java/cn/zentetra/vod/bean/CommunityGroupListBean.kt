package cn.zentetra.vod.bean

/**
 * 社区群组列表数据模型
 */
data class CommunityGroupListBean(
    val list: List<CommunityGroupBean>   // 群组列表数据集合
)
