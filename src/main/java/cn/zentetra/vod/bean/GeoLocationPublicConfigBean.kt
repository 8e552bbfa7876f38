package cn.zentetra.vod.bean

import eb.c_2

/**
 * Both flags default to false, so location display stays off unless set.
 */
data class GeoLocationPublicConfigBean (
    @c_2(value = "showUserLocation")
    val showUserLocation: Boolean = false,
    @c_2(value = "showCommentLocation")
    val showCommentLocation: Boolean=false
)
