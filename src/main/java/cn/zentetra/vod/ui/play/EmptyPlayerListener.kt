/*
 * Implements PlayerStateSyncManager.PlayerInterface with no behavior. Each query reports nothing:
 * position, duration and current URL are null, and isPlaying is false. Each command, such as play,
 * seekTo or setDataSource, returns without doing anything.
 */
package cn.zentetra.vod.ui.play

import app.player.sync.PlayerStateSyncManager

class EmptyPlayerListener : PlayerStateSyncManager.PlayerInterface {

    override fun getCurrentPosition(): Long? {
        return null
    }

    override fun getDuration(): Long? {
        return null
    }

    override fun isPlaying(): Boolean {
        return false
    }

    override fun play() {

    }

    override fun pause() {

    }

    override fun seekTo(position: Long) {

    }

    override fun setPlaybackSpeed(speed: Long) {

    }

    override fun setDataSource(url: String, headers: Map<String, String>?) {

    }

    override fun prepare() {

    }

    override fun getCurrentPlayUrl(): String? {
        return null
    }

    override fun stop() {

    }
}
