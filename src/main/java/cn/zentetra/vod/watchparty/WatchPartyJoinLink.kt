package cn.zentetra.vod.watchparty

/**
 * A parsed watch-party join link: the room code to join and the invite token that came with it
 * (empty when the link carried none). Built and parsed by [WatchPartyDeepLink].
 */
data class WatchPartyJoinLink(
    val roomCode: String,
    val inviteToken: String = ""
)
