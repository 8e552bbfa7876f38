/*
 * Orders chat messages by creation time, earliest first: compare is negative when o1 is older and
 * zero when timestamps match.
 */
package cn.zentetra.vod.ui.customer

import cn.zentetra.vod.bean.CustomerServiceBean

class ChatMessageSortComparator : Comparator<CustomerServiceBean.ChatMessageBean> {
    override fun compare(
        o1: CustomerServiceBean.ChatMessageBean,
        o2: CustomerServiceBean.ChatMessageBean
    ): Int {
        // 按创建时间排序
        return compareValues(o1.createTimeMillis, o2.createTimeMillis)
    }
}
