/*
 * Holds login settings. normalizedProfile trims profile and falls back to defaultuser when it is
 * blank.
 */
package com.dorverel.hermesandroid

data class AuthState(
    val server: String = "",
    val token: String = "",
    val profile: String = "defaultuser",
    val username: String = "",
    val password: String = "",
    val loggedIn: Boolean = false,
) {
    val normalizedProfile: String
        get() = profile.trim().ifBlank { "defaultuser" }
}
