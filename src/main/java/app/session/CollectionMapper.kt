/*
 * Converts a video bean or a topic favorite into a CollectionBean. The same id goes into the outer
 * vodId and id and into the nested DataBean, the type is fixed per source, and empty strings
 * replace null names and pictures.
 */
package app.session

import cn.zentetra.vod.bean.CollectionBean
import cn.zentetra.vod.bean.TopicFavoriteItemBean
import cn.zentetra.vod.bean.VodBean

object CollectionMapper {

    @JvmStatic
    fun fromVodBean(v: VodBean): CollectionBean {
        return CollectionBean().apply {
            this.type = 1
            this.vodId = v.vodId
            this.id = v.vodId
            this.data = CollectionBean.DataBean().apply {
                this.id = v.vodId
                this.name = v.vodName ?: ""
                // A blank vodPic falls through to vodPicSub, and a null vodPicSub gives an empty
                // string.
                this.pic = v.vodPic?.takeIf { it.isNotBlank() } ?: v.vodPicSub ?: ""
            }
        }
    }

    @JvmStatic
    fun fromTopicFavorite(item: TopicFavoriteItemBean): CollectionBean {
        val vid = item.id.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return CollectionBean().apply {
            this.type = 3
            this.vodId = vid
            this.id = vid
            this.data = CollectionBean.DataBean().apply {
                this.id = vid
                this.name = item.title ?: ""
                this.pic = item.cover ?: ""
            }
        }
    }
}
