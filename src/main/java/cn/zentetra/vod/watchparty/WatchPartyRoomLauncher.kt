/*
 * Opens a watch-party room in a player activity. It picks the IJK or default player, wraps the
 * room's content id and title in a VodBean, and adds the room id, code and playback position as
 * extras the player reads. Intent flags let an existing player instance in the task be reused.
 */
package cn.zentetra.vod.watchparty

import android.content.Context
import android.content.Intent

import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.ui.play.IjkNewPlayActivity
import cn.zentetra.vod.ui.play.NewPlayActivity
import cn.zentetra.vod.ui.settings.PlayerSettingsActivity

object WatchPartyRoomLauncher {

    fun open(context: Context, snapshot: WatchPartySnapshot) {
        // An IjkNewPlayActivity caller keeps that player regardless of settings; otherwise the
        // effective player setting "ijk" chooses it, and any other value falls back to
        // NewPlayActivity.
        val playerClass = if (context is IjkNewPlayActivity) {
            // already ijk
            IjkNewPlayActivity::class.java
        } else if (PlayerSettingsActivity.getEffectivePlayerMode() == "ijk") {
            IjkNewPlayActivity::class.java
        } else {
            NewPlayActivity::class.java
        }

        val vodBean = VodBean().apply {
            setVodId(snapshot.room.contentId.toInt())
            setVodName(snapshot.room.title)
        }

        val intent = Intent(context, playerClass).apply {
            // With CLEAR_TOP plus SINGLE_TOP, an existing instance of the player in the task is
            // brought to the top and gets onNewIntent instead of a second copy being stacked.
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra("KEY_VOD", vodBean)
            // 传房间参数
            putExtra("watch_party_room_id", snapshot.room.id)
            putExtra("watch_party_room_code", snapshot.room.roomCode)
            putExtra("watch_party_position_ms", snapshot.room.positionMs)
        }
        context.startActivity(intent)
    }
}
