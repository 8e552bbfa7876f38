package cn.zentetra.vod.bean

/**
 * Posted on the event bus when the user picks a new header background.
 */
data class UserBackgroundChangedEvent(
    val bgId: Int = 0,
    val bgName: String? = null,
    val bgThumb: String? = null,
    val bgImg: String? = null,
)
