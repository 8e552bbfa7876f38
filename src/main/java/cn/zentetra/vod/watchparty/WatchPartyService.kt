/*
 * Declares the HTTP endpoints for watch-party rooms, as relative paths resolved against the
 * client's base URL. Each call returns an RxJava Observable of BaseResult, and nothing is sent
 * until it is subscribed. Rooms are addressed by numeric id in most paths, but joining uses the
 * shareable room code. join returns a WatchPartySnapshot, the type WatchPartyRoomLauncher.open
 * takes to start playback. The implementation is obtained from WatchPartyRepository.service.
 */
package cn.zentetra.vod.watchparty

import cn.zentetra.vod.bean.BaseResult

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import io.reactivex.Observable

interface WatchPartyService {

    @POST("watch-party/rooms")
    fun create(@Body body: CreateWatchPartyRoom): Observable<BaseResult<WatchPartyRoom>>

    /**
     * Paged room listing; keyword defaults to an empty string for Kotlin callers that omit it.
     */
    @GET("watch-party/rooms")
    fun rooms(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("keyword") keyword: String = ""
    ): Observable<BaseResult<WatchPartyRoomPage>>

    /**
     * Fetches the full room state by id, the same snapshot shape that join returns.
     */
    @GET("watch-party/rooms/{roomId}/snapshot")
    fun snapshot(@Path("roomId") roomId: Long): Observable<BaseResult<WatchPartySnapshot>>

    /**
     * The room code travels in the path, while the request body carries the join details.
     */
    @POST("watch-party/rooms/join/{roomCode}")
    fun join(@Path("roomCode") roomCode: String, @Body body: JoinWatchPartyRoom): Observable<BaseResult<WatchPartySnapshot>>

    @POST("watch-party/rooms/{roomId}/leave")
    fun leave(@Path("roomId") roomId: Long): Observable<BaseResult<Any>>

    @POST("watch-party/rooms/{roomId}/invites")
    fun invite(@Path("roomId") roomId: Long): Observable<BaseResult<WatchPartyInvite>>

    /**
     * Sends a playback command and returns the updated room state.
     */
    @POST("watch-party/rooms/{roomId}/play")
    fun play(@Path("roomId") roomId: Long, @Body body: WatchPartyPlayCommand): Observable<BaseResult<WatchPartyRoom>>

    @POST("watch-party/rooms/{roomId}/members/remove")
    fun removeMember(@Path("roomId") roomId: Long, @Body body: RemoveWatchPartyMember): Observable<BaseResult<Any>>

    /**
     * Chat history is paged with the same page and pageSize parameters as the room list.
     */
    @GET("watch-party/rooms/{roomId}/messages")
    fun messages(
        @Path("roomId") roomId: Long,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResult<WatchPartyMessagePage>>

    /**
     * Read-state and unread-count calls are separate endpoints from fetching the messages
     * themselves.
     */
    @POST("watch-party/rooms/{roomId}/messages/read")
    fun markRead(@Path("roomId") roomId: Long, @Body body: WatchPartyRead): Observable<BaseResult<Any>>

    @GET("watch-party/rooms/{roomId}/messages/unread")
    fun unread(@Path("roomId") roomId: Long): Observable<BaseResult<WatchPartyUnread>>

    @POST("watch-party/rooms/{roomId}/messages")
    fun sendMessage(@Path("roomId") roomId: Long, @Body body: SendWatchPartyMessageRequest): Observable<BaseResult<WatchPartyMessage>>

    @POST("watch-party/rooms/{roomId}/end")
    fun end(@Path("roomId") roomId: Long): Observable<BaseResult<Any>>

    @GET("watch-party/config")
    fun config(): Observable<BaseResult<WatchPartySetting>>

    /**
     * The only PUT: updates room settings by id and returns the updated room.
     */
    @PUT("watch-party/rooms/{roomId}")
    fun update(@Path("roomId") roomId: Long, @Body body: UpdateWatchPartyRoom): Observable<BaseResult<WatchPartyRoom>>
}
