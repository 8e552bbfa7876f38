package cn.zentetra.vod.watchparty

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity

/**
 * The watch-party lobby as its own screen: hosts [WatchPartyLobbyFragment] (the same page as the main
 * shell's watchparty tab). Opened plainly (mine tab) or with a join link as ACTION_VIEW data
 * (MainActivity's clipboard check, [start] with a link): the link's room is then joined through the
 * lobby once its page is up, as the lobby itself joins a link found on the clipboard.
 */
class WatchPartyLobbyActivity : BaseActivity() {

    private var lobbyFragment: WatchPartyLobbyFragment? = null
    private var pendingLink: WatchPartyJoinLink? = null

    override fun getLayoutResID(): Int = R.layout.activity_watch_party_lobby_host

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var fragment = findFragment(WatchPartyLobbyFragment::class.java)
        if (fragment == null) {
            fragment = WatchPartyLobbyFragment.newInstance()
            loadMultipleRootFragment(R.id.flWatchPartyLobbyContainer, 0, fragment)
        }
        lobbyFragment = fragment
        // A recreated activity already handled its link.
        if (savedInstanceState == null) {
            pendingLink = linkFrom(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        linkFrom(intent)?.let {
            pendingLink = it
            dispatchPendingLink()
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        dispatchPendingLink()
    }

    /** Joins the pending link's room once the lobby page has its views. */
    private fun dispatchPendingLink() {
        val link = pendingLink ?: return
        val fragment = lobbyFragment ?: return
        if (fragment.view == null) {
            return
        }
        pendingLink = null
        fragment.joinRoom(link.roomCode, "", link.inviteToken)
    }

    private fun linkFrom(intent: Intent?): WatchPartyJoinLink? {
        if (intent == null) return null
        WatchPartyDeepLink.parseUri(intent.data)?.let { return it }
        val roomCode = intent.getStringExtra(EXTRA_ROOM_CODE)
        if (roomCode.isNullOrBlank()) return null
        return WatchPartyJoinLink(roomCode.trim(), intent.getStringExtra(EXTRA_INVITE_TOKEN)?.trim().orEmpty())
    }

    companion object {
        const val EXTRA_ROOM_CODE = "watch_party_room_code"
        const val EXTRA_INVITE_TOKEN = "watch_party_invite_token"

        /** Opens the lobby. */
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(intent(context, null))
        }

        /** Opens the lobby and joins the room of [link] (a join link URI). */
        @JvmStatic
        fun start(context: Context, link: Uri) {
            context.startActivity(intent(context, link))
        }

        /** Opens the lobby and joins [roomCode], with the invite token when there is one. */
        @JvmStatic
        @JvmOverloads
        fun startJoin(context: Context, roomCode: String, inviteToken: String? = null) {
            context.startActivity(intent(context, WatchPartyDeepLink.buildUri(roomCode, inviteToken)))
        }

        @JvmStatic
        fun intent(context: Context, link: Uri?): Intent {
            val intent = Intent(context, WatchPartyLobbyActivity::class.java)
            if (link != null) {
                intent.setAction(Intent.ACTION_VIEW).setData(link)
            }
            if (context !is android.app.Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
