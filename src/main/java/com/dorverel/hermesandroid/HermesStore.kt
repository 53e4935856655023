/*
 * Persists login state, model choice, theme and group-chat identity in one private
 * SharedPreferences file, one key per value. The auth property rebuilds an AuthState on each read
 * and writes all six fields together on assignment. Reads pass the saved server through
 * normalizedStoredServer. logout clears only the token and loggedIn flag, leaving server, profile
 * and credentials stored. Writes use apply, so they are queued rather than written synchronously.
 */
package com.dorverel.hermesandroid

import android.content.Context
import java.util.UUID

class HermesStore(context: Context) {
    private val prefs = context.getSharedPreferences("hermes_android", Context.MODE_PRIVATE)

    var auth: AuthState
        get() {
            val saved = prefs.getString("server", "") ?: ""
            return AuthState(
                server = normalizedStoredServer(saved),
                token = prefs.getString("token", "") ?: "",
                profile = prefs.getString("profile", "demoprofile") ?: "demoprofile",
                username = prefs.getString("username", "") ?: "",
                password = prefs.getString("password", "") ?: "",
                loggedIn = prefs.getBoolean("loggedIn", false),
            )
        }
        set(value) {
            // The profile is stored from normalizedProfile, so a later read returns that value
            // rather than the profile field as it was set.
            prefs.edit()
                .putString("server", value.server)
                .putString("token", value.token)
                .putString("profile", value.normalizedProfile)
                .putString("username", value.username)
                .putString("password", value.password)
                .putBoolean("loggedIn", value.loggedIn)
                .apply()
        }

    fun getSelectedModelId(): String = prefs.getString("selectedModelId", "") ?: ""

    fun setSelectedModelId(value: String) {
        prefs.edit().putString("selectedModelId", value).apply()
    }

    fun getThemeMode(): String = prefs.getString("themeMode", "system") ?: "system"

    fun setThemeMode(value: String) {
        // A blank theme is saved as "system", the same value getThemeMode returns when nothing is
        // stored.
        prefs.edit().putString("themeMode", value.ifBlank { "system" }).apply()
    }

    var groupChatUserId: String
        get() {
            // The ID is created on first read and saved, so later reads return it unchanged; a
            // fresh install yields "android-" followed by a random UUID.
            val saved = prefs.getString("groupChatUserId", "") ?: ""
            if (saved.isNotBlank()) return saved
            val created = "android-${UUID.randomUUID()}"
            prefs.edit().putString("groupChatUserId", created).apply()
            return created
        }
        set(value) {
            prefs.edit().putString("groupChatUserId", value).apply()
        }

    var groupChatUserName: String
        get() = prefs.getString("groupChatUserName", "") ?: ""
        set(value) {
            prefs.edit().putString("groupChatUserName", value).apply()
        }

    fun logout() {
        prefs.edit().putString("token", "").putBoolean("loggedIn", false).apply()
    }

    // Falls back to the default server for empty or outdated saved addresses.
    private fun normalizedStoredServer(saved: String): String {
        // Trimming first makes an all-space value count as blank and returns a padded address
        // without its spaces.
        val value = saved.trim()
        // The first address matches as a substring, the two port-443 URLs only exactly, so the
        // https one with ":443" maps to DEFAULT_SERVER_URL while the same URL with a trailing
        // slash is kept.
        if (
            value.isBlank() ||
            value.contains("203.0.113.10") ||
            value == "http://app.hermesserver.example:443/hermes" ||
            value == "https://app.hermesserver.example:443/hermes"
        ) return DEFAULT_SERVER_URL
        return value
    }

    companion object {
        const val DEFAULT_SERVER_URL = "https://app.hermesserver.example/hermes"
    }
}
