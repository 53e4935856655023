/*
 * Immutable per-process record of identity, role, profile, running state, CPU percent, RSS bytes,
 * command and error.
 */
package com.dorverel.hermesandroid

data class HermesPerformanceProcessUsage(
    val pid: Int,
    val role: String,
    val profile: String,
    val running: Boolean,
    val cpuPercent: Double,
    val memoryRssBytes: Long,
    val command: String,
    val error: String,
)
