/*
 * Immutable system readings: platform, arch, uptime, CPU count and percent, load averages, and
 * memory bytes and percent.
 */
package com.dorverel.hermesandroid

data class HermesPerformanceSystemSnapshot(
    val platform: String,
    val arch: String,
    val uptimeSeconds: Double,
    val cpuCount: Int,
    val cpuPercent: Double,
    val loadAverage: List<Double>,
    val totalMemoryBytes: Long,
    val usedMemoryBytes: Long,
    val memoryPercent: Double,
)
