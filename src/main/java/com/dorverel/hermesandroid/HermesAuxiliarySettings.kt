/*
 * Holds one auxiliary task's settings and turns them into JSON, leaving out fields that are unset.
 */
package com.dorverel.hermesandroid

import org.json.JSONObject

data class HermesAuxiliarySettings(
    val provider: String = "auto",
    val model: String = "",
    val timeout: Int = 0,
    val downloadTimeout: Int = 0,
    val extraBody: JSONObject? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        // Blank strings, zero or negative numbers and an empty extraBody are left out, so timeout
        // = 0 writes no key.
        if (provider.isNotBlank()) put("provider", provider)
        if (model.isNotBlank()) put("model", model)
        if (timeout > 0) put("timeout", timeout)
        if (downloadTimeout > 0) put("download_timeout", downloadTimeout)
        if (extraBody != null && extraBody.length() > 0) put("extra_body", extraBody)
    }
}
