/*
 * Holds the parsed update-check result; latest is null when absent.
 */
package com.dorverel.hermesandroid

data class AppUpdateResponse(
    val ok: Boolean,
    val hasUpdate: Boolean,
    val forceUpdate: Boolean,
    val message: String,
    val latest: AppUpdateLatest?,
)
