package cn.zentetra.vod.ui.home;

import cn.zentetra.vod.bean.VodBean;

import java.util.List;

/**
 * 首页分类数据模型.
 * <p>
 * 用于表示首页中某一分类的数据，包含分类名称、分类 ID 和该分类下的视频列表.
 */
public class HomeCategory {
    /** 分类名称 */
    public String categoryName;
    /** 分类 ID */
    public int typeId;
    /** 该分类下的视频列表 */
    public List<VodBean> vodList;

    /**
     * 构造函数，创建分类实例.
     *
     * @param categoryName 分类名称
     * @param typeId       分类 ID
     * @param vodList      视频列表
     */
    public HomeCategory(String categoryName, int typeId, List<VodBean> vodList) {
        // No checks are made: name and list may be null and typeId may be any int.
        this.categoryName = categoryName;
        this.typeId = typeId;
        // The list is stored by reference, so the caller's later changes show through getVodList.
        this.vodList = vodList;
    }

    /**
     * 获取分类名称.
     *
     * @return 分类名称
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * 获取分类 ID.
     *
     * @return 分类 ID
     */
    public int getTypeId() {
        return typeId;
    }

    /**
     * 获取视频列表.
     *
     * @return 视频列表
     */
    public List<VodBean> getVodList() {
        // Returns the stored list itself, not a copy, and may return null.
        return vodList;
    }

    /**
     * 设置分类名称.
     *
     * @param categoryName 分类名称
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * 设置分类 ID.
     *
     * @param typeId 分类 ID
     */
    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /**
     * 设置视频列表.
     *
     * @param vodList 视频列表
     */
    public void setVodList(List<VodBean> vodList) {
        this.vodList = vodList;
    }
}
