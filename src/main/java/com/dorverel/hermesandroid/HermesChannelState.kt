/*
 * Holds a channel's state, with its config and credentials as JSON.
 */
package com.dorverel.hermesandroid

import org.json.JSONObject

data class HermesChannelState(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val config: JSONObject,
    val credentials: JSONObject
) {
    /**
     * True when enabled, when the credentials have a non-blank token, or when the credentials
     * enabled flag is true.
     */
    val configured: Boolean get() = enabled || credentials.optString("token").isNotBlank() || credentials.optBoolean("enabled", false)
}
