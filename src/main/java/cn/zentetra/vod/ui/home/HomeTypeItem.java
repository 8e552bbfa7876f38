package cn.zentetra.vod.ui.home;

import cn.zentetra.vod.bean.ExtendBean;

import java.io.Serializable;

/**
 * 首页类型项的统一接口
 */
public interface HomeTypeItem extends Serializable {
    /**
     * 获取分类ID
     */
    int getTypeId();

    /**
     * 获取分类名称
     */
    String getTypeName();

    /**
     * 获取扩展信息
     */
    ExtendBean getExtendBean();
}
