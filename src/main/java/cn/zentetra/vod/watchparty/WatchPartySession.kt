/*
 * Keeps one WebSocket open to a watch-party room, hands parsed server events to a Listener on the
 * main thread and sends JSON command envelopes back. Failure or close callbacks go to
 * scheduleReconnect, which reposts connect() after an exponential delay, and a main-thread
 * heartbeat repeats while the socket is connected. close() sets a flag that stops all of this, so
 * it must be the last call.
 */
package cn.zentetra.vod.watchparty

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.api.ApiConfig
import app.session.UserSession
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/** 管理一起看房间 WebSocket。 */
internal class WatchPartySession(
    private val roomId: Long,
    private val listener: Listener
) {
    /**
     * Socket callbacks reach these methods through main-thread posts; only the missing-token error
     * in connect() is reported on the caller's thread.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected()
        fun onTransportError(message: String)
        fun onEvent(event: WatchPartyWsEvent)
    }

    private val TAG = "WatchPartySession"
    private val gson = Gson()
    private val handler = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null
    private var retry = 0
    /**
     * Once close() sets it, connect, reconnect and heartbeat all become no-ops.
     */
    private var closed = false

    @Volatile
    var isConnected: Boolean = false
        private set

    /**
     * Sends a heartbeat envelope and reposts itself every HEARTBEAT_MS until the socket drops or
     * the session closes.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            if (closed || !isConnected) return
            send("heartbeat", emptyMap<String, Any>())
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    fun connect() {
        if (closed) return
        handler.removeCallbacksAndMessages(null)
        retry = 0
        val rawToken = UserSession.getAccessToken()
        if (rawToken.isNullOrBlank()) {
            listener.onTransportError("登录已失效")
            return
        }
        // The query string needs the token URL-encoded; if encoding throws, the raw value is used,
        // while the header always carries it raw.
        val token = try {
            URLEncoder.encode(rawToken, "UTF-8")
        } catch (_: Throwable) {
            rawToken
        }
        val baseUrl = ApiConfig.getBaseUrl()
        val wsUrl = baseUrl.replace("https://", "wss://").replace("http://", "ws://") +
            "watch-party/ws?roomId=$roomId&token=$token"
        Log.i(TAG, "正在连接一起看房间 WebSocket: roomId=$roomId")
        val request = Request.Builder().url(wsUrl)
            .addHeader("x-uc-token", rawToken)
            .build()
        socket?.cancel()
        isConnected = false
        // A read timeout of 0 disables read timeouts; the 20-second ping keeps the idle socket
        // alive and surfaces a dead peer as onFailure.
        socket = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
            .newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    retry = 0
                    isConnected = true
                    handler.removeCallbacks(heartbeat)
                    handler.post(heartbeat)
                    Log.i(TAG, "一起看房间 WebSocket 连接成功: roomId=$roomId")
                    handler.post { listener.onConnected() }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames that fail to parse are silently dropped.
                    runCatching { gson.fromJson(text, WatchPartyWsEvent::class.java) }
                        .onSuccess { event -> handler.post { listener.onEvent(event) } }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // 0 means there was no HTTP response, so only a real handshake reply triggers
                    // the 4xx backoff.
                    val httpCode = response?.code ?: 0
                    val httpDetail = response?.let { " HTTP ${it.code} ${it.message}" }.orEmpty()
                    Log.w(TAG, "一起看房间 WebSocket 连接失败: ${t.message}$httpDetail", t)
                    isConnected = false
                    socket = null
                    scheduleReconnect(t.message ?: "房间连接中断", httpCode)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.i(TAG, "一起看房间 WebSocket 关闭: code=$code, reason=$reason")
                    isConnected = false
                    socket = null
                    scheduleReconnect(reason.ifBlank { "房间连接已关闭" }, 0)
                }
            })
    }

    /**
     * Delay is min(30 s, 1 s × 2^min(retry, 5)), so attempts wait 1, 2, 4, 8 and 16 s, then 30 s
     * because 32 s is capped; a 4xx reply starts at the 16 s step.
     */
    private fun scheduleReconnect(message: String, httpCode: Int = 0) {
        if (closed) return
        handler.removeCallbacks(heartbeat)
        handler.post {
            listener.onDisconnected()
            listener.onTransportError(message)
        }
        // 4xx 错误直接跳到较长的重试间隔。
        if (httpCode in 400..499) {
            retry = maxOf(retry, 4)
        }
        // 指数退避，最长 30 秒
        val delay = minOf(30_000L, 1000L * (1L shl minOf(retry++, 5)))
        handler.postDelayed({
            if (!closed) {
                // connect() zeroes retry, so the incremented count is restored to keep the backoff
                // growing; onOpen clears it on success.
                val next = retry
                connect()
                retry = next
            }
        }, delay)
    }

    fun sendMessage(clientMessageId: String, content: String): Boolean =
        send("message.send", mapOf("clientMessageId" to clientMessageId, "content" to content))

    fun sendPlay(command: WatchPartyPlayCommand): Boolean =
        send("play.command", command)

    /**
     * Returns false when there is no open socket, otherwise the result of WebSocket.send; the
     * frame is {"type": type, "data": data}.
     */
    private fun send(type: String, data: Any): Boolean {
        val ws = socket ?: return false
        if (!isConnected) return false
        return ws.send(gson.toJson(mapOf("type" to type, "data" to data)))
    }

    /**
     * Setting closed first stops the resulting onClosed callback from scheduling a reconnect.
     */
    fun close() {
        closed = true
        isConnected = false
        handler.removeCallbacksAndMessages(null)
        socket?.close(1000, "room screen closed")
        socket = null
    }

    companion object {
        private const val HEARTBEAT_MS = 20_000L
    }
}
