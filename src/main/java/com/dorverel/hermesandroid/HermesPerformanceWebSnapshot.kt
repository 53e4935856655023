/*
 * Immutable process readings: pid, uptime, RSS memory bytes and CPU percent.
 */
package com.dorverel.hermesandroid

data class HermesPerformanceWebSnapshot(
    val pid: Int,
    val uptimeSeconds: Double,
    val rssMemoryBytes: Long,
    val cpuPercent: Double,
)
