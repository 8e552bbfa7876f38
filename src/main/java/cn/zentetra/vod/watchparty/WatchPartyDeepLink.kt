package cn.zentetra.vod.watchparty

import android.net.Uri

import com.orhanobut.hawk.Hawk

import java.util.Locale

/**
 * Watch-party join links and the clipboard bookkeeping around them.
 *
 * The link the app builds (and shares inside invite text) is
 * `iqtv://watch-party/join?room_code=<code>&invite_token=<token>`. Parsing also accepts the web form
 * `http(s)://<host>/watch-party/join?room_code=<code>&invite_token=<token>` (or `/watch-party/join/<code>`),
 * `watchparty` / `watch_party` spellings, and the parameter aliases `roomCode`/`code`/`room` and
 * `inviteToken`/`token`. A link is found anywhere inside a longer shared text.
 *
 * Clipboard texts that were already handled are remembered (also across restarts, through Hawk when it
 * is set up) so that the same text opens or joins a room only once; room codes this device shared
 * itself are remembered for [SELF_SHARED_WINDOW_MS] so that the host's own invite is not auto-joined.
 */
object WatchPartyDeepLink {

    const val SCHEME = "iqtv"
    const val HOST = "watch-party"
    const val PATH_JOIN = "join"
    const val PARAM_ROOM_CODE = "room_code"
    const val PARAM_INVITE_TOKEN = "invite_token"

    /** How long a room this device shared counts as "recently self-shared". */
    const val SELF_SHARED_WINDOW_MS = 30L * 60L * 1000L

    private const val MAX_CONSUMED = 50
    private const val HAWK_CONSUMED = "watch_party_consumed_clipboard"

    private val ROOM_CODE_PARAMS = listOf(PARAM_ROOM_CODE, "roomCode", "code", "room")
    private val INVITE_TOKEN_PARAMS = listOf(PARAM_INVITE_TOKEN, "inviteToken", "token")
    private val WATCH_PARTY_NAMES = setOf("watch-party", "watchparty", "watch_party")
    private val ROOM_CODE_PATTERN = Regex("^[A-Za-z0-9_-]{1,64}$")
    private val URI_IN_TEXT = Regex("(?i)(?:iqtv|https?)://[^\\s\"'<>，。；、）】」]+")

    private val consumed = LinkedHashSet<String>()
    private var consumedLoaded = false
    private val selfShared = HashMap<String, Long>()

    /** The join link for a room, with the invite token when there is one. */
    @JvmStatic
    @JvmOverloads
    fun buildUri(roomCode: String, inviteToken: String? = null): Uri {
        val builder = Uri.Builder()
            .scheme(SCHEME)
            .authority(HOST)
            .appendPath(PATH_JOIN)
            .appendQueryParameter(PARAM_ROOM_CODE, roomCode.trim())
        if (!inviteToken.isNullOrBlank()) {
            builder.appendQueryParameter(PARAM_INVITE_TOKEN, inviteToken.trim())
        }
        return builder.build()
    }

    @JvmStatic
    fun buildUri(link: WatchPartyJoinLink): Uri = buildUri(link.roomCode, link.inviteToken)

    /**
     * The text put on the clipboard or into a share sheet: a line naming the room and the join link,
     * which [parseText] reads back.
     */
    @JvmStatic
    @JvmOverloads
    fun buildShareText(roomCode: String, inviteToken: String? = null, title: String? = null): String {
        val name = if (title.isNullOrBlank()) "" else "《${title.trim()}》"
        return "邀请你一起看$name，房间号 ${roomCode.trim()}，复制本条消息打开 App 即可加入：${buildUri(roomCode, inviteToken)}"
    }

    /** The first watch-party join link inside [text], or null when it holds none. */
    @JvmStatic
    fun extractUri(text: String?): Uri? {
        if (text.isNullOrBlank()) return null
        for (match in URI_IN_TEXT.findAll(text)) {
            val uri = try {
                Uri.parse(match.value)
            } catch (e: Exception) {
                null
            } ?: continue
            if (parseUri(uri) != null) return uri
        }
        return null
    }

    /** The join link inside [text] (a bare link or a shared message holding one), or null. */
    @JvmStatic
    fun parseText(text: String?): WatchPartyJoinLink? = extractUri(text)?.let { parseUri(it) }

    /** Reads a join link URI (an intent's data); null when it is not a watch-party join link. */
    @JvmStatic
    fun parseUri(uri: Uri?): WatchPartyJoinLink? {
        if (uri == null) return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val segments = uri.pathSegments.orEmpty()
        val pathCode: String?
        when (scheme) {
            SCHEME -> {
                // iqtv://watch-party/join?... or iqtv://watch-party?...
                if (uri.host?.lowercase(Locale.ROOT) !in WATCH_PARTY_NAMES) return null
                pathCode = if (segments.size >= 2 && segments[0].equals(PATH_JOIN, true)) segments[1] else null
            }
            "http", "https" -> {
                // https://host/.../watch-party/join[/<code>]?...
                val index = segments.indexOfFirst { it.lowercase(Locale.ROOT) in WATCH_PARTY_NAMES }
                if (index < 0) return null
                val rest = segments.drop(index + 1)
                pathCode = if (rest.size >= 2 && rest[0].equals(PATH_JOIN, true)) rest[1] else null
            }
            else -> return null
        }
        val roomCode = (firstQueryParameter(uri, ROOM_CODE_PARAMS) ?: pathCode)?.trim().orEmpty()
        if (!ROOM_CODE_PATTERN.matches(roomCode)) return null
        val inviteToken = firstQueryParameter(uri, INVITE_TOKEN_PARAMS)?.trim().orEmpty()
        return WatchPartyJoinLink(roomCode, inviteToken)
    }

    /** Whether this clipboard text was already handled (opened or joined). */
    @JvmStatic
    @Synchronized
    fun isAlreadyConsumed(text: String?): Boolean {
        val key = text?.trim().orEmpty()
        if (key.isEmpty()) return false
        loadConsumed()
        return consumed.contains(key)
    }

    /** Remembers a clipboard text as handled, so it is not opened or joined again. */
    @JvmStatic
    @Synchronized
    fun markConsumedClipboardText(text: String?) {
        val key = text?.trim().orEmpty()
        if (key.isEmpty()) return
        loadConsumed()
        consumed.remove(key)
        consumed.add(key)
        while (consumed.size > MAX_CONSUMED) {
            consumed.remove(consumed.first())
        }
        saveConsumed()
    }

    /** Records that this device just shared (copied) an invite for [roomCode]. */
    @JvmStatic
    @Synchronized
    fun markSelfSharedRoom(roomCode: String?) {
        val key = normalizeCode(roomCode)
        if (key.isEmpty()) return
        selfShared[key] = System.currentTimeMillis()
    }

    /** Whether [roomCode] was shared from this device within [SELF_SHARED_WINDOW_MS]. */
    @JvmStatic
    @Synchronized
    fun isRecentSelfSharedRoom(roomCode: String?): Boolean {
        val key = normalizeCode(roomCode)
        if (key.isEmpty()) return false
        val sharedAt = selfShared[key] ?: return false
        if (System.currentTimeMillis() - sharedAt > SELF_SHARED_WINDOW_MS) {
            selfShared.remove(key)
            return false
        }
        return true
    }

    // Room codes are joined lowercased (WatchPartyLobbyFragment.joinRoom), so they are compared so.
    private fun normalizeCode(roomCode: String?): String = roomCode?.trim()?.lowercase(Locale.ROOT).orEmpty()

    private fun firstQueryParameter(uri: Uri, names: List<String>): String? {
        if (uri.isOpaque) return null
        for (name in names) {
            val value = uri.getQueryParameter(name)
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    private fun loadConsumed() {
        if (consumedLoaded || !Hawk.isBuilt()) return
        consumedLoaded = true
        val saved: List<String>? = try {
            Hawk.get<List<String>>(HAWK_CONSUMED)
        } catch (e: Exception) {
            null
        }
        saved?.forEach { if (it.isNotEmpty()) consumed.add(it) }
    }

    private fun saveConsumed() {
        if (!Hawk.isBuilt()) return
        try {
            Hawk.put(HAWK_CONSUMED, ArrayList(consumed))
        } catch (e: Exception) {
            // Kept in memory only.
        }
    }
}
