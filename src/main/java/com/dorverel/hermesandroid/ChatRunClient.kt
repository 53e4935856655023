/*
 * Keeps one Socket.IO connection to the server's chat-run namespace and reports its activity
 * through two callbacks: a status text and named event payloads, both posted to the given Handler.
 * connect builds the socket from an AuthState and remembers that state. The command methods go
 * through emit, which reconnects on its own when no socket exists. Every incoming event is
 * normalised to a JSONObject by payload before it is posted.
 */
package com.dorverel.hermesandroid

import android.os.Handler
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URLEncoder
import org.json.JSONObject

class ChatRunClient(
    private val main: Handler,
    onStatus: (String) -> Unit,
    onEvent: (String, JSONObject) -> Unit
) {
    private var socket: Socket? = null
    private var auth: AuthState? = null
    /**
     * These are mutable so setHandlers can retarget them. Posted lambdas read the fields only when
     * they run on the Handler's thread, so a swap also redirects work already queued.
     */
    private var statusHandler = onStatus
    private var eventHandler = onEvent

    val connected: Boolean
        get() = socket?.connected() == true

    fun setHandlers(onStatus: (String) -> Unit, onEvent: (String, JSONObject) -> Unit) {
        statusHandler = onStatus
        eventHandler = onEvent
    }

    fun connect(auth: AuthState) {
        // The socket is kept only when it is connected and the new AuthState equals the stored one
        // by ==. A socket that is still reconnecting is torn down and replaced.
        if (socket?.connected() == true && this.auth == auth) return
        disconnect()
        this.auth = auth

        val options = IO.Options().apply {
            transports = arrayOf("websocket", "polling")
            reconnection = true
            reconnectionAttempts = Int.MAX_VALUE
            reconnectionDelay = 1_000
            reconnectionDelayMax = 30_000
            timeout = 30_000
            forceNew = true
            // The profile goes in the URL-encoded query, so "a b" is sent as "a+b". The token
            // travels in the handshake auth map instead.
            query = "profile=" + URLEncoder.encode(auth.normalizedProfile, "UTF-8")
            this.auth = mapOf("token" to auth.token)
        }
        val next = IO.socket(auth.server.trimEnd('/') + "/chat-run", options)
        // An empty status means connected. Disconnect and error texts come from the first listener
        // argument, falling back to "" and "unknown".
        next.on(Socket.EVENT_CONNECT) { postStatus("") }
        next.on(Socket.EVENT_DISCONNECT) { args -> postStatus("${args.firstOrNull() ?: ""}") }
        next.on(Socket.EVENT_CONNECT_ERROR) { args -> postStatus("${args.firstOrNull() ?: "unknown"}") }

        listOf(
            "message.delta",
            "reasoning.delta",
            "thinking.delta",
            "reasoning.available",
            "run.started",
            "run.completed",
            "run.failed",
            "run.queued",
            "run.peer_user_message",
            "tool.started",
            "tool.completed",
            "approval.requested",
            "approval.resolved",
            "clarify.requested",
            "clarify.resolved",
            "compression.started",
            "compression.completed",
            "compress.started",
            "compress.completed",
            "abort.started",
            "abort.completed",
            "usage.updated",
            "session.title.updated"
        ).forEach { name ->
            next.on(name) { args -> postEvent(name, payload(args)) }
        }
        next.connect()
        socket = next
    }

    fun disconnect() {
        // Removing all listeners first means the close below posts no status or event.
        socket?.off()
        socket?.disconnect()
        socket = null
    }

    fun resume(sessionId: String) {
        emit(
            "resume",
            JSONObject()
                .put("session_id", sessionId)
                .put("profile", auth?.normalizedProfile ?: "sample_user")
        )
    }

    fun run(sessionId: String, input: String, model: String?, provider: String?) {
        val body = JSONObject()
            .put("session_id", sessionId)
            .put("input", input)
            .put("source", "")
            .put("profile", auth?.normalizedProfile ?: "sample_user")
        // A null or blank model or provider is left out of the body rather than sent empty.
        if (!model.isNullOrBlank()) body.put("model", model)
        if (!provider.isNullOrBlank()) body.put("provider", provider)
        emit("run", body)
    }

    fun abort(sessionId: String) {
        emit("abort", JSONObject().put("session_id", sessionId))
    }

    fun approvalRespond(sessionId: String, approvalId: String, choice: String) {
        emit(
            "approval.respond",
            JSONObject()
                .put("session_id", sessionId)
                .put("approval_id", approvalId)
                .put("choice", choice)
        )
    }

    private fun emit(event: String, body: JSONObject) {
        // This reconnects lazily with the remembered auth. Before the first connect, auth is null
        // and no socket exists, so the emit below does nothing.
        if (socket == null) auth?.let(::connect)
        socket?.emit(event, body)
        // The status is also posted right after the lazy connect above, because the new socket is
        // not yet connected.
        if (socket?.connected() != true) postStatus("未连接，正在重连")
    }

    private fun payload(args: Array<Any?>): JSONObject {
        // With no arguments the result is an empty object. A JSON string is parsed, and any other
        // string is wrapped, so "hi" becomes {"text":"hi"}. Maps are copied with null keys
        // skipped, and any other value is stored as a string under "value".
        val first = args.firstOrNull() ?: return JSONObject()
        return when (first) {
            is JSONObject -> first
            is String -> runCatching { JSONObject(first) }.getOrElse { JSONObject().put("text", first) }
            is Map<*, *> -> JSONObject().apply {
                first.forEach { entry ->
                    val key = entry.key?.toString() ?: return@forEach
                    put(key, entry.value)
                }
            }
            else -> JSONObject().put("value", first.toString())
        }
    }

    private fun postStatus(text: String) {
        main.post { statusHandler(text) }
    }

    private fun postEvent(name: String, body: JSONObject) {
        main.post { eventHandler(name, body) }
    }
}
