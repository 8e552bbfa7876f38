package cn.zentetra.vod.watchparty

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import cn.zentetra.vod.MainActivity
import cn.zentetra.vod.R
import cn.zentetra.vod.ui.play.NewPlayActivity
import cn.zentetra.av.play.AvVideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import testing.BackendTest
import testing.NewUser
import testing.PlayScreens
import testing.Ui

/**
 * A room created from the play screen's 一起看 is listed in the lobby (Mine tab → 一起看), joined,
 * chatted in over the room's WebSocket and left.
 */
@RunWith(RobolectricTestRunner::class)
class WatchPartyRoomTest : BackendTest() {

    @Test
    fun createFromPlayScreenJoinFromLobbyChatAndLeave() {
        // The owner: the lobby's create button points to a play screen's 一起看, which creates the room.
        NewUser.signUp("wpowner")
        tap(lobby().findViewById(R.id.btnWatchPartyCreate))
        Ui.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains("「一起看」"))
        val title = "Party ${System.nanoTime()}"
        val play = PlayScreens.open(101)
        Ui.await { !play.mVodBean.vodName.isNullOrEmpty() }
        tap(play.findViewById(R.id.tvPlayWatchParty))
        val sheet = ShadowDialog.getLatestDialog() as WatchPartyCreateSheet
        sheet.findViewById<EditText>(R.id.etWatchPartyCreateTitle)!!.setText(title)
        val confirm = sheet.findViewById<View>(R.id.btnWatchPartyCreateConfirm)!!
        Ui.await { confirm.width > 0 }
        val roomId = startedBy(confirm).getLongExtra("watch_party_room_id", 0)
        assertTrue(roomId > 0)

        // A member finds it in the lobby and joins.
        NewUser.signUp("wpmember")
        val lobby = lobby()
        lobby.findViewById<EditText>(R.id.etWatchPartySearch).setText(title)
        tap(lobby.findViewById(R.id.btnWatchPartySearch))
        val rooms = lobby.findViewById<RecyclerView>(R.id.rvWatchPartyRooms)
        Ui.await { rooms.childCount == 1 }
        val join = startedBy(rooms.getChildAt(0))
        assertEquals(roomId, join.getLongExtra("watch_party_room_id", 0))

        // In the room screen a danmaku is the room's chat message.
        val screen = Robolectric.buildActivity(NewPlayActivity::class.java, join).setup()
        // Once the screen's room channel is open, the controls show as a tap on the video shows them.
        val session = NewPlayActivity::class.java.getDeclaredField("watchParty").apply { isAccessible = true }
        Ui.await { (session.get(screen.get()) as WatchPartySession).isConnected }
        screen.get().controller!!.show()
        val send = screen.get().findViewById<View>(cn.zentetra.av.R.id.tv_av_danmaku_send)
        Ui.await { send.isShown && send.width > 0 }
        tap(send)
        Ui.await { screen.get().supportFragmentManager.findFragmentByTag("danmaku_input") != null }
        val input = (screen.get().supportFragmentManager.findFragmentByTag("danmaku_input") as DialogFragment).requireView()
        input.findViewById<EditText>(cn.zentetra.av.R.id.et_danmaku).setText("hello room")
        tap(input.findViewById(cn.zentetra.av.R.id.btn_send_danmaku))
        Ui.await {
            WatchPartyRepository.service.messages(roomId, 1, 20).blockingFirst().data!!.list.orEmpty()
                .any { it.content == "hello room" }
        }

        // Leaving the room screen leaves the room: the owner is the only one left.
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        Ui.await { WatchPartyRepository.service.rooms(1, 50, title).blockingFirst().data!!.list!!.single().onlineCount == 1 }
    }

    @Test
    fun memberJoiningMidwayTakesTheRoomsStateWithoutResettingIt() {
        // Everyone controls the room, which the owner has brought to 95 s.
        val title = room("all", WatchPartyPlayCommand("seek", 0, 95_000))
        val video = joinFromLobby(title)
        Ui.await { video.isPlaying && video.currentPosition >= 95_000 }
        val room = WatchPartyRepository.service.rooms(1, 50, title).blockingFirst().data!!.list!!.single()
        assertEquals("playing", room.playStatus)
        assertTrue(WatchPartyRepository.service.snapshot(room.id).blockingFirst().data!!.room.positionMs >= 95_000)
    }

    @Test
    fun pauseRefusedByAnOwnerControlledRoomPlaysOnWithTheRoom() {
        val title = room("owner", WatchPartyPlayCommand("seek", 0, 150_000))
        val video = joinFromLobby(title)
        Ui.await { video.isPlaying && video.currentPosition >= 150_000 }
        val screen = video.context as NewPlayActivity
        val session = NewPlayActivity::class.java.getDeclaredField("watchParty").apply { isAccessible = true }
        Ui.await { (session.get(screen) as WatchPartySession).isConnected }
        screen.controller!!.show()
        Ui.tap(screen.findViewById(xyz.doikki.videocontroller.R.id.iv_play))
        assertFalse(video.isPlaying)
        Ui.await { video.isPlaying && video.currentPosition >= 150_000 }
    }

    @Test
    fun roomsEpisodeIsWatchedOnEnteringAndTheOwnersPickReachesTheMembers() {
        // The owner makes a room on 小龙侠 第2集 from its play screen.
        NewUser.signUp("wpowner")
        val play = PlayScreens.openPlaying(106)
        Ui.await { Ui.find(play.findViewById(R.id.rvLastest), "第2集") != null }
        Ui.tapText(play.findViewById(R.id.rvLastest), "第2集")
        tap(play.findViewById(R.id.tvPlayWatchParty))
        val sheet = ShadowDialog.getLatestDialog() as WatchPartyCreateSheet
        val title = "Party ${System.nanoTime()}"
        sheet.findViewById<EditText>(R.id.etWatchPartyCreateTitle)!!.setText(title)
        val confirm = sheet.findViewById<View>(R.id.btnWatchPartyCreateConfirm)!!
        Ui.await { confirm.width > 0 }
        val owner = Robolectric.buildActivity(NewPlayActivity::class.java, startedBy(confirm)).setup().get()
        // The owner is in the room's episode before the member signs in on this same device.
        Ui.await { owner.videoView.currentPlayUrl.orEmpty().endsWith("/media/106/1/2/index.m3u8") }
        val member = joinFromLobby(title)
        Ui.await { member.currentPlayUrl.orEmpty().endsWith("/media/106/1/2/index.m3u8") }

        // The owner picks 第3集 in the room: the member follows.
        val session = NewPlayActivity::class.java.getDeclaredField("watchParty").apply { isAccessible = true }
        Ui.await { (session.get(owner) as WatchPartySession).isConnected }
        Ui.tapText(owner.findViewById(R.id.rvLastest), "第3集")
        Ui.await { member.currentPlayUrl.endsWith("/media/106/1/3/index.m3u8") && member.isPlaying }
    }

    /** A new owner's room of movie 104 with the control mode, brought where the command says; answers its title. */
    private fun room(controlMode: String, command: WatchPartyPlayCommand): String {
        NewUser.signUp("wpowner")
        val title = "Party ${System.nanoTime()}"
        val service = WatchPartyRepository.service
        val id = service.create(CreateWatchPartyRoom(104, 0, title, "public", "", 0, controlMode)).blockingFirst().data!!.id
        service.play(id, command).blockingFirst()
        return title
    }

    /** A new member finds the room in the lobby and enters it: the video of its play screen. */
    private fun joinFromLobby(title: String): AvVideoView {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        NewUser.signUp("wpmember")
        val lobby = lobby()
        val rooms = lobby.findViewById<RecyclerView>(R.id.rvWatchPartyRooms)
        // The lobby's first page (the room is in it) before the search, whose answer then stays.
        Ui.await { rooms.childCount > 0 }
        lobby.findViewById<EditText>(R.id.etWatchPartySearch).setText(title)
        tap(lobby.findViewById(R.id.btnWatchPartySearch))
        Ui.await { rooms.childCount == 1 && Ui.shows(rooms.getChildAt(0), title) }
        val screen = Robolectric.buildActivity(NewPlayActivity::class.java, startedBy(rooms.getChildAt(0))).setup().get()
        return screen.findViewById(R.id.videoView)
    }

    /** Mine tab → 一起看 → the lobby screen. */
    private fun lobby(): WatchPartyLobbyActivity {
        val open = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("open_tab", MainActivity.TAB_MINE)
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        val opened = startedBy(main.findViewById(R.id.llWatchParty))
        val lobby = Robolectric.buildActivity(WatchPartyLobbyActivity::class.java, opened).setup().get()
        Ui.await { lobby.findViewById<View>(R.id.btnWatchPartyCreate)?.isShown == true }
        return lobby
    }

    /** Taps the view and answers the screen it starts (what was started before is dropped). */
    private fun startedBy(view: View): Intent {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        tap(view)
        return Ui.awaitStarted()
    }

    private fun tap(view: View) {
        assertTrue(view.isShown && view.width > 0 && view.height > 0)
        view.performClick()
    }
}
