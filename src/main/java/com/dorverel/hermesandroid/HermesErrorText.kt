/*
 * Turns exceptions and failed HTTP responses into short Chinese messages. from picks a message by
 * exception type; an HTTP error without its own message goes to http, which pairs a status-code
 * reason with text that bodyMessage pulls from the response body.
 */
package com.dorverel.hermesandroid

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONException
import org.json.JSONObject

/**
 * Maps errors and failed HTTP responses to messages shown to the user.
 */
object HermesErrorText {
    /**
     * Unmatched errors show their message cut to 220 characters, or the class name when it is
     * blank.
     */
    fun from(error: Throwable): String = when (error) {
        is HermesUserFacingException -> error.message ?: "操作失败"
        is HermesHttpException -> error.message ?: http(error.code, error.body)
        is NumberFormatException -> "服务器地址格式异常。443 端口请使用 https://，或确认地址没有多余字符。"
        is UnknownHostException -> "无法连接服务器，请检查服务器地址或当前网络。"
        is ConnectException -> "服务器连接失败，请确认 Hermes 服务正在运行。"
        is SocketTimeoutException -> "请求超时，服务可能繁忙或网络不稳定。"
        is JSONException -> "服务返回内容无法解析，请确认客户端与服务端版本匹配。"
        else -> error.message?.takeIf { it.isNotBlank() }?.take(220) ?: error.javaClass.simpleName
    }

    fun http(code: Int, body: String): String {
        val detail = bodyMessage(body)
        val reason = when (code) {
            400 -> "请求参数有误"
            401 -> "登录已失效，请重新登录"
            403 -> "没有权限执行此操作"
            404 -> "功能不可用或当前服务端版本不支持"
            409 -> "当前状态冲突，请刷新后重试"
            429 -> "请求过于频繁，请稍后再试"
            in 500..599 -> "服务端异常，请稍后重试"
            else -> "请求失败（HTTP $code）"
        }
        // Example: 409 with body {"message":"busy"} gives the conflict reason, a full-width colon,
        // then "busy"; detail is cut to 180 characters.
        return if (detail.isBlank()) reason else "$reason：${detail.take(180)}"
    }

    private fun bodyMessage(body: String): String {
        val raw = body.trim()
        if (raw.isBlank()) return ""
        val normalized = runCatching {
            val json = JSONObject(raw)
            // Uses the first non-blank of these keys; if none match or the body isn't a JSON
            // object, the whole trimmed body is kept.
            listOf("message", "error", "detail", "reason")
                .firstNotNullOfOrNull { key -> json.optString(key).takeIf { it.isNotBlank() } }
                ?: raw
        }.getOrDefault(raw)
        // Collapses newlines and runs of whitespace into single spaces.
        return normalized.replace(Regex("\\s+"), " ")
    }
}
