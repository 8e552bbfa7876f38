package cn.zentetra.vod.watchparty

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/*
 * Request and answer bodies of WatchPartyService (and of the room socket, see WatchPartySession). Field
 * names are the JSON keys, in the camelCase the service's query parameters and WatchPartyWsEvent use.
 * Missing fields take these defaults.
 */

/** A room as the lobby lists it (GET watch-party/rooms). */
@Keep
data class WatchPartyRoomItem(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("roomCode") val roomCode: String = "",
    @SerializedName("title") val title: String = "",
    /** public, password or private. */
    @SerializedName("roomType") val roomType: String = "",
    /** active, ended or closed. */
    @SerializedName("status") val status: String = "",
    /** waiting, playing or paused. */
    @SerializedName("playStatus") val playStatus: String = "",
    /** owner, free or all. */
    @SerializedName("controlMode") val controlMode: String = "",
    @SerializedName("contentId") val contentId: Long = 0L,
    @SerializedName("contentTitle") val contentTitle: String = "",
    @SerializedName("contentCover") val contentCover: String = "",
    @SerializedName("episodeId") val episodeId: Int = 0,
    @SerializedName("onlineCount") val onlineCount: Int = 0,
    /** 0 or less: no limit. */
    @SerializedName("memberLimit") val memberLimit: Int = 0,
    @SerializedName("ownerOnline") val ownerOnline: Boolean = false,
    /** Seconds left, when the owner is away, before the room closes itself. */
    @SerializedName("ownerAwayRemainingSeconds") val ownerAwayRemainingSeconds: Long = 0L,
    /** When an away owner's room closes; null while the owner is present. */
    @SerializedName("ownerAwayCloseAt") val ownerAwayCloseAt: String? = null
)

/** One page of rooms. */
@Keep
data class WatchPartyRoomPage(
    @SerializedName("list") val list: List<WatchPartyRoomItem>? = null,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("pageSize") val pageSize: Int = 0
)

/** A room and its shared playback state (create, play, update answers; the room of a snapshot). */
@Keep
data class WatchPartyRoom(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("roomCode") val roomCode: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("roomType") val roomType: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("controlMode") val controlMode: String = "",
    @SerializedName("ownerId") val ownerId: Long = 0L,
    @SerializedName("contentId") val contentId: Long = 0L,
    @SerializedName("contentTitle") val contentTitle: String = "",
    @SerializedName("episodeId") val episodeId: Int = 0,
    @SerializedName("playStatus") val playStatus: String = "",
    /** Playback position at [updatedAt], in milliseconds. */
    @SerializedName("positionMs") val positionMs: Long = 0L,
    @SerializedName("memberLimit") val memberLimit: Int = 0,
    @SerializedName("onlineCount") val onlineCount: Int = 0,
    /** Epoch milliseconds of the last playback change. */
    @SerializedName("updatedAt") val updatedAt: Long = 0L
)

/** Everything a member needs on entering: the room, who is in it and the latest messages. */
@Keep
data class WatchPartySnapshot(
    @SerializedName("room") val room: WatchPartyRoom = WatchPartyRoom(),
    @SerializedName("members") val members: List<Member>? = null,
    @SerializedName("messages") val messages: List<WatchPartyMessage>? = null
) {
    @Keep
    data class Member(
        @SerializedName("userId") val userId: Long = 0L,
        @SerializedName("nickname") val nickname: String = "",
        @SerializedName("avatar") val avatar: String = "",
        /** owner or member. */
        @SerializedName("role") val role: String = "",
        @SerializedName("online") val online: Boolean = false
    )
}

/** Body of POST watch-party/rooms. */
@Keep
data class CreateWatchPartyRoom(
    @SerializedName("contentId") val contentId: Long,
    @SerializedName("episodeId") val episodeId: Int,
    @SerializedName("title") val title: String,
    @SerializedName("roomType") val roomType: String,
    @SerializedName("password") val password: String,
    @SerializedName("memberLimit") val memberLimit: Int,
    @SerializedName("controlMode") val controlMode: String
)

/** Body of PUT watch-party/rooms/{roomId}: only the fields that are set change. */
@Keep
data class UpdateWatchPartyRoom(
    @SerializedName("title") val title: String? = null,
    @SerializedName("roomType") val roomType: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("memberLimit") val memberLimit: Int? = null,
    @SerializedName("controlMode") val controlMode: String? = null
)

/** Body of the join by room code; both may be empty. */
@Keep
data class JoinWatchPartyRoom(
    @SerializedName("password") val password: String = "",
    @SerializedName("inviteToken") val inviteToken: String = ""
)

/** A playback change: over REST (POST .../play) and over the socket (play.command). */
@Keep
data class WatchPartyPlayCommand(
    /** play, pause, seek or episode. */
    @SerializedName("action") val action: String,
    @SerializedName("episodeId") val episodeId: Int = 0,
    @SerializedName("positionMs") val positionMs: Long = 0L
)

/** Body of POST .../members/remove. */
@Keep
data class RemoveWatchPartyMember(
    @SerializedName("userId") val userId: Long
)

/** An invite for the room: the code and token WatchPartyDeepLink builds the join link from. */
@Keep
data class WatchPartyInvite(
    @SerializedName("roomCode") val roomCode: String = "",
    @SerializedName("inviteToken") val inviteToken: String = "",
    @SerializedName("expiresAt") val expiresAt: Long = 0L
)

/** A chat message in a room. */
@Keep
data class WatchPartyMessage(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("roomId") val roomId: Long = 0L,
    /** The sender's own id for the message, echoed back so it can match its pending copy. */
    @SerializedName("clientMessageId") val clientMessageId: String = "",
    @SerializedName("userId") val userId: Long = 0L,
    @SerializedName("nickname") val nickname: String = "",
    @SerializedName("avatar") val avatar: String = "",
    /** text or system. */
    @SerializedName("type") val type: String = "",
    @SerializedName("content") val content: String = "",
    @SerializedName("createdAt") val createdAt: Long = 0L
)

/** One page of messages, newest first. */
@Keep
data class WatchPartyMessagePage(
    @SerializedName("list") val list: List<WatchPartyMessage>? = null,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("pageSize") val pageSize: Int = 0
)

/** Body of POST .../messages. */
@Keep
data class SendWatchPartyMessageRequest(
    @SerializedName("clientMessageId") val clientMessageId: String,
    @SerializedName("content") val content: String
)

/** Body of POST .../messages/read: everything up to this message has been read. */
@Keep
data class WatchPartyRead(
    @SerializedName("lastMessageId") val lastMessageId: Long
)

/** Answer of GET .../messages/unread. */
@Keep
data class WatchPartyUnread(
    @SerializedName("count") val count: Int = 0,
    @SerializedName("lastReadMessageId") val lastReadMessageId: Long = 0L
)

/**
 * Answer of GET watch-party/config: the member groups that may create or enter rooms (empty: anyone
 * signed in).
 */
@Keep
data class WatchPartySetting(
    @SerializedName("createAllowedMemberGroupIds") val createAllowedMemberGroupIds: List<Int>? = null,
    @SerializedName("joinAllowedMemberGroupIds") val joinAllowedMemberGroupIds: List<Int>? = null
)
