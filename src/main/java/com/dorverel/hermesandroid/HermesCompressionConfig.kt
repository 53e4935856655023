package com.dorverel.hermesandroid

/**
 * Groups compression settings, each with a default so callers can override selectively.
 */
data class HermesCompressionConfig(
    val enabled: Boolean = true,
    val threshold: Double = 0.5,
    val targetRatio: Double = 0.2,
    val protectLastN: Int = 20,
    val protectFirstN: Int = 3,
)
