/*
 * Maintains a Socket.IO connection to the group-chat namespace, sending token, profile, user id
 * and display name in the handshake auth map. join and send emit with an acknowledgement, turning
 * the server reply into an error string that is null on success and delivered on the Handler
 * thread. typing and stopTyping fire without acknowledgement. Incoming room events are normalised
 * by payload and posted under their own names.
 */
package com.dorverel.hermesandroid

import android.os.Handler
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

class GroupChatClient(
    private val main: Handler,
    private val onStatus: (String) -> Unit,
    private val onEvent: (String, JSONObject) -> Unit
) {
    private var socket: Socket? = null
    private var auth: AuthState? = null
    private var userId = ""
    private var userName = ""

    val connected: Boolean
        get() = socket?.connected() == true

    fun connect(auth: AuthState, userId: String, userName: String) {
        // The socket is kept only when it is connected and auth, userId and userName all match, so
        // changing the display name alone forces a reconnect.
        if (socket?.connected() == true && this.auth == auth && this.userId == userId && this.userName == userName) return
        disconnect()
        this.auth = auth
        this.userId = userId
        this.userName = userName

        val options = IO.Options().apply {
            transports = arrayOf("websocket", "polling")
            reconnection = true
            reconnectionAttempts = Int.MAX_VALUE
            reconnectionDelay = 1_000
            reconnectionDelayMax = 30_000
            timeout = 30_000
            forceNew = true
            this.auth = mapOf(
                "token" to auth.token,
                "profile" to auth.normalizedProfile,
                "userId" to userId,
                "name" to userName
            )
        }
        val next = IO.socket(auth.server.trimEnd('/') + "/group-chat", options)
        next.on(Socket.EVENT_CONNECT) { postStatus("") }
        next.on(Socket.EVENT_DISCONNECT) { args -> postStatus("${args.firstOrNull() ?: ""}") }
        next.on(Socket.EVENT_CONNECT_ERROR) { args -> postStatus("实时连接失败：${args.firstOrNull() ?: "unknown"}") }
        listOf(
            "message",
            "message_stream_start",
            "message_stream_delta",
            "message_reasoning_delta",
            "message_stream_end",
            "member_joined",
            "member_left",
            "room_updated",
            "room_cleared",
            "context_status",
            "typing",
            "stop_typing"
        ).forEach { eventName ->
            next.on(eventName) { args -> postEvent(eventName, payload(args)) }
        }
        next.connect()
        socket = next
    }

    fun disconnect() {
        // Listeners are removed before closing so the deliberate disconnect posts no status.
        socket?.off()
        socket?.disconnect()
        socket = null
    }

    fun join(roomId: String, displayName: String, onAck: (String?) -> Unit = {}) {
        // The Ack callback runs on the socket's thread, so onAck is reposted to main.
        emit("join", JSONObject().put("roomId", roomId).put("name", displayName)) { error ->
            main.post { onAck(error) }
        }
    }

    fun send(roomId: String, messageId: String, content: String, onAck: (String?) -> Unit = {}) {
        emit("message", JSONObject().put("roomId", roomId).put("id", messageId).put("content", content)) { error ->
            main.post { onAck(error) }
        }
    }

    fun typing(roomId: String) {
        // Unlike emit, these calls neither reconnect nor post status, and they are dropped when
        // there is no socket.
        socket?.emit("typing", JSONObject().put("roomId", roomId))
    }

    fun stopTyping(roomId: String) {
        socket?.emit("stop_typing", JSONObject().put("roomId", roomId))
    }

    private fun emit(event: String, body: JSONObject, ack: (String?) -> Unit = {}) {
        // This reconnects with the stored identity. Before the first connect, auth is null, so
        // nothing is emitted.
        if (socket == null) auth?.let { connect(it, userId, userName) }
        socket?.emit(event, body, Ack { args ->
            val response = args.firstOrNull()
            // A JSONObject reply yields its "error" field and a String reply yields itself, with
            // blank becoming null in both cases. So {"ok":true} gives null and {"error":"full"}
            // gives "full", and any other reply type gives null.
            val error = when (response) {
                is JSONObject -> response.optString("error").ifBlank { null }
                is String -> response.ifBlank { null }
                else -> null
            }
            ack(error)
        }) ?: ack("")
        if (socket?.connected() != true) postStatus("实时未连接，正在重连")
    }

    private fun payload(args: Array<Any?>): JSONObject {
        // This follows the same rules as the chat-run payload: a JSON string is parsed and other
        // strings go under "text". Null map keys are skipped and other values go under "value".
        val first = args.firstOrNull() ?: return JSONObject()
        return when (first) {
            is JSONObject -> first
            is String -> runCatching { JSONObject(first) }.getOrElse { JSONObject().put("text", first) }
            is Map<*, *> -> JSONObject().apply {
                first.forEach { entry ->
                    put(entry.key?.toString() ?: return@forEach, entry.value)
                }
            }
            else -> JSONObject().put("value", first.toString())
        }
    }

    private fun postStatus(text: String) {
        main.post { onStatus(text) }
    }

    private fun postEvent(event: String, data: JSONObject) {
        main.post { onEvent(event, data) }
    }
}
