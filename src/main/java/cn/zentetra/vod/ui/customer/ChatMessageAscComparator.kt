/*
 * Orders chat messages oldest first by comparing their creation times in milliseconds; equal times
 * compare as zero.
 */
package cn.zentetra.vod.ui.customer

import cn.zentetra.vod.bean.CustomerServiceBean

class ChatMessageAscComparator : Comparator<CustomerServiceBean.ChatMessageBean> {
    override fun compare(o1: CustomerServiceBean.ChatMessageBean, o2: CustomerServiceBean.ChatMessageBean): Int {
        return compareValues(o1.createTimeMillis, o2.createTimeMillis)
    }
}
