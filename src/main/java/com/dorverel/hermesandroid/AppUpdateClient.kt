/*
 * Queries the update endpoint with a GET request for a platform and version code, then parses the
 * JSON reply into an AppUpdateResponse with an optional AppUpdateLatest. The base URL comes from a
 * system property or a built-in default. It is read once per instance and shared by the request
 * URL and by normalizeDownloadUrl, which rewrites relative or placeholder download links onto that
 * base.
 */
package com.dorverel.hermesandroid

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class AppUpdateClient {
    /**
     * Read once when the client is built, so later changes to the property do not affect an
     * existing client. Paths are appended directly, so a trailing slash here yields a double
     * slash.
     */
    private val updateBaseUrl = System.getProperty("hermes.update.base") ?: "https://app.update-server.example/appdist"

    private val updateUrl = "$updateBaseUrl/api/update"

    /**
     * Blocks on network I/O. A non-2xx status throws HermesHttpException carrying at most the
     * first 240 characters of the body, and a 2xx body that is not a JSON object makes JSONObject
     * throw.
     */
    fun check(platform: String = "android", versionCode: Int): AppUpdateResponse {
        val url = "$updateUrl?platform=${enc(platform)}&version_code=$versionCode"

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000

        val code = connection.responseCode

        val stream = if (code in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }

        // The error stream can be null, so a missing body becomes empty text instead of failing.
        val text = stream?.use {
            BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).readText()
        }.orEmpty()

        if (code !in 200..299) {
            throw HermesHttpException(code, text.take(240))
        }

        val root = JSONObject(text)
        val latestJson = root.optJSONObject("latest")

        // With no latest object, latest stays null. The item's force_update falls back to the
        // root's, and the root's falls back to the item's, so either flag set alone yields true in
        // both. A blank filename becomes hermes-<version_code>.apk, e.g. hermes-42.apk.
        val latest = latestJson?.let { item ->
            AppUpdateLatest(
                id = item.optInt("id", 0),
                appName = item.optString("app_name"),
                platform = item.optString("platform"),
                versionName = item.optString("version_name"),
                versionCode = item.optInt("version_code", 0),
                buildNumber = item.optString("build_number"),
                changelog = item.optString("changelog"),
                forceUpdate = item.optBoolean(
                    "force_update",
                    root.optBoolean("force_update", false),
                ),
                fileSize = item.optLong("file_size", 0L),
                createdAt = item.optString("created_at"),
                downloadUrl = normalizeDownloadUrl(item.optString("download_url")),
                filename = item.optString("filename").ifBlank {
                    "hermes-${item.optInt("version_code", 0)}.apk"
                },
            )
        }

        return AppUpdateResponse(
            ok = root.optBoolean("ok", false),
            hasUpdate = root.optBoolean("has_update", false),
            forceUpdate = root.optBoolean("force_update", latest?.forceUpdate ?: false),
            message = root.optString("message"),
            latest = latest,
        )
    }

    // Maps relative paths and legacy or placeholder hosts onto the update base URL.
    private fun normalizeDownloadUrl(raw: String): String {
        val value = raw.trim()

        return when {
            // For example, /files/a.apk becomes the base followed by /files/a.apk.
            value.startsWith("/") -> "$updateBaseUrl$value"
            value.startsWith("http://服务器IP:8098") -> value.replace("http://服务器IP:8098", updateBaseUrl)
            value.startsWith("https://服务器IP:8098") -> value.replace("https://服务器IP:8098", updateBaseUrl)
            value.startsWith("http://203.0.113.10:8098") -> value.replace("http://203.0.113.10:8098", updateBaseUrl)
            value.startsWith("https://203.0.113.10:8098") -> value.replace("https://203.0.113.10:8098", updateBaseUrl)
            value.startsWith("http://app.update-server.example:443/appdist") -> value.replace("http://app.update-server.example:443/appdist", updateBaseUrl)
            value.startsWith("https://app.update-server.example:443/appdist") -> value.replace("https://app.update-server.example:443/appdist", updateBaseUrl)
            // Checked last, so it only catches the placeholder when the earlier prefixes did not
            // match. It swaps in the fixed default host and path rather than updateBaseUrl.
            value.contains("服务器IP") -> value.replace("服务器IP", "app.update-server.example/appdist")
            else -> value
        }
    }
    /**
     * Form encoding, so a space becomes a plus sign.
     */
    private fun enc(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }
}
