package cn.zentetra.vod.ui.home;

/**
 * 探索更多条目
 */
public class ExploreMoreItem {
    // 这是一个标记类，用于在adapter中区分普通影片和探索卡片
}
