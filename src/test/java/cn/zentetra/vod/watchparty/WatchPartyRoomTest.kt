package cn.zentetra.vod.watchparty

import android.content.Intent
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import cn.zentetra.vod.R
import cn.zentetra.vod.ui.play.DanmakuBroadcastReceiver
import cn.zentetra.vod.ui.play.NewPlayActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.BackendTest
import testing.Ui
import java.util.concurrent.CopyOnWriteArrayList

/** Job 21: search the lobby, join a room, and chat in it over the room's WebSocket from the play screen. */
@RunWith(RobolectricTestRunner::class)
class WatchPartyRoomTest : BackendTest() {

    @Test
    fun joinFromLobbyAndChatOverRoomSocket() {
        val owner = signIn("vipdemo", "vip123")
        val title = "Party ${System.nanoTime()}"
        val room = WatchPartyRepository.service.create(CreateWatchPartyRoom(101, 0, title, "public", "", 10, "all")).blockingFirst().data!!
        WatchPartyRepository.service.play(room.id, WatchPartyPlayCommand("play", 0, 0)).blockingFirst()
        val ownerHears = CopyOnWriteArrayList<String>()
        val ownerSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(backend().baseUrl() + "/api/watch-party/ws?roomId=${room.id}&token=${owner.accessTokenValue}").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    ownerHears.add(text)
                }
            })

        signIn("demo", "demo123")
        val lobby = Robolectric.buildActivity(WatchPartyLobbyActivity::class.java).setup().get()
        Ui.await { lobby.findViewById<EditText>(R.id.etWatchPartySearch) != null }
        lobby.findViewById<EditText>(R.id.etWatchPartySearch).setText(title)
        lobby.findViewById<android.view.View>(R.id.btnWatchPartySearch).performClick()
        val rooms = lobby.findViewById<RecyclerView>(R.id.rvWatchPartyRooms)
        Ui.await { rooms.adapter?.itemCount == 1 }
        rooms.measure(0, 0)
        rooms.layout(0, 0, 1080, 1920)
        rooms.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Ui.await { shadowOf(lobby).peekNextStartedActivity() != null }
        val play: Intent = shadowOf(lobby).nextStartedActivity
        assertEquals(room.id, play.getLongExtra("watch_party_room_id", 0))

        val screen = Robolectric.buildActivity(NewPlayActivity::class.java, play).setup().get()
        val send = Intent(DanmakuBroadcastReceiver.ACTION_DANMAKU_SEND).putExtra(DanmakuBroadcastReceiver.EXTRA_CONTENT, "hello room")
        Ui.await {
            LocalBroadcastManager.getInstance(screen).sendBroadcast(send)
            ownerHears.any { it.contains("message.new") && it.contains("hello room") }
        }
        val stored = WatchPartyRepository.service.messages(room.id, 1, 20).blockingFirst().data!!.list.orEmpty()
        assertTrue(stored.toString(), stored.any { it.content == "hello room" })
        ownerSocket.cancel()
        screen.finish()
    }
}
