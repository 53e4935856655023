/*
 * Holds a device's OS fields; displayText prefers type over platform and skips blank parts.
 */
package com.dorverel.hermesandroid

data class HermesDeviceOS(
    val type: String = "",
    val platform: String = "",
    val release: String = "",
    val arch: String = ""
) {
    val displayText: String
        get() = listOf(type.ifBlank { platform }, release, arch).filter { it.isNotBlank() }.joinToString(" ")
}
