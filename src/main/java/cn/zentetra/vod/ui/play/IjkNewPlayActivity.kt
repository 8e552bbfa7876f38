package cn.zentetra.vod.ui.play

/**
 * IjkPlayer 内核变体 Activity。
 *
 * 继承 NewPlayActivity，仅覆写 getPlayerType() 返回 "ijk"。
 */
class IjkNewPlayActivity : NewPlayActivity() {
    override fun getPlayerType(): String = "ijk"
}
