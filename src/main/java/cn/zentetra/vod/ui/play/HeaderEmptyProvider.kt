package cn.zentetra.vod.ui.play

/**
 * 适配器提供者，实现() -> VideoDetailFragment.ItemAdapter接口
 *
 * 职责：创建VideoDetailFragment.ItemAdapter实例，并开启headerAndEmpty
 */
object HeaderEmptyProvider : () -> VideoDetailFragment.ItemAdapter {
    /**
     * 创建VideoDetailFragment.ItemAdapter实例
     *
     * @return 创建的适配器实例
     */
    override fun invoke(): VideoDetailFragment.ItemAdapter {
        // 创建适配器实例
        val adapter = VideoDetailFragment.ItemAdapter()

        // 设置headerAndEmpty为true，空数据时同时显示头部和空布局
        adapter.setHeaderAndEmpty(true)

        // 返回创建的适配器实例
        return adapter
    }
}
