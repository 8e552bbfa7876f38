package cn.zentetra.vod.watchparty

import cn.zentetra.vod.bean.BaseResult

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import td.b0_2

/**
 * Paths are relative and resolve against the Retrofit base URL. Rooms are addressed by numeric id
 * everywhere except join, which uses the room code.
 */
interface WatchPartyService {

    @POST("watch-party/rooms")
    fun create(@Body body: CreateWatchPartyRoom): b0_2<BaseResult<WatchPartyRoom>>

    /**
     * keyword defaults to empty, and Retrofit still sends an empty keyword parameter. Only null
     * values are omitted.
     */
    @GET("watch-party/rooms")
    fun rooms(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("keyword") keyword: String = ""
    ): b0_2<BaseResult<WatchPartyRoomPage>>

    @GET("watch-party/rooms/{roomId}/snapshot")
    fun snapshot(@Path("roomId") roomId: Long): b0_2<BaseResult<WatchPartySnapshot>>

    /**
     * Joining by code returns a full snapshot, the same shape as snapshot(). Retrofit URL-encodes
     * the code inside the path.
     */
    @POST("watch-party/rooms/join/{roomCode}")
    fun join(@Path("roomCode") roomCode: String, @Body body: JoinWatchPartyRoom): b0_2<BaseResult<WatchPartySnapshot>>

    /**
     * Result payload is typed Any, so callers can only rely on the BaseResult wrapper.
     */
    @POST("watch-party/rooms/{roomId}/leave")
    fun leave(@Path("roomId") roomId: Long): b0_2<BaseResult<Any>>

    @POST("watch-party/rooms/{roomId}/invites")
    fun invite(@Path("roomId") roomId: Long): b0_2<BaseResult<WatchPartyInvite>>

    @POST("watch-party/rooms/{roomId}/play")
    fun play(@Path("roomId") roomId: Long, @Body body: WatchPartyPlayCommand): b0_2<BaseResult<WatchPartyRoom>>

    @POST("watch-party/rooms/{roomId}/members/remove")
    fun removeMember(@Path("roomId") roomId: Long, @Body body: RemoveWatchPartyMember): b0_2<BaseResult<Any>>

    @GET("watch-party/rooms/{roomId}/messages")
    fun messages(
        @Path("roomId") roomId: Long,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): b0_2<BaseResult<WatchPartyMessagePage>>

    @POST("watch-party/rooms/{roomId}/messages/read")
    fun markRead(@Path("roomId") roomId: Long, @Body body: WatchPartyRead): b0_2<BaseResult<Any>>

    @GET("watch-party/rooms/{roomId}/messages/unread")
    fun unread(@Path("roomId") roomId: Long): b0_2<BaseResult<WatchPartyUnread>>

    @POST("watch-party/rooms/{roomId}/messages")
    fun sendMessage(@Path("roomId") roomId: Long, @Body body: SendWatchPartyMessageRequest): b0_2<BaseResult<WatchPartyMessage>>

    @POST("watch-party/rooms/{roomId}/end")
    fun end(@Path("roomId") roomId: Long): b0_2<BaseResult<Any>>

    @GET("watch-party/config")
    fun config(): b0_2<BaseResult<WatchPartySetting>>

    /**
     * Updates use PUT on the room resource, unlike the POST action endpoints.
     */
    @PUT("watch-party/rooms/{roomId}")
    fun update(@Path("roomId") roomId: Long, @Body body: UpdateWatchPartyRoom): b0_2<BaseResult<WatchPartyRoom>>
}
