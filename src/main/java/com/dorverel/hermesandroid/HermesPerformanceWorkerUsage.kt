/*
 * Pairs a process usage record with its endpoint, last-use time and session counts.
 */
package com.dorverel.hermesandroid

data class HermesPerformanceWorkerUsage(
    val process: HermesPerformanceProcessUsage,
    val endpoint: String,
    val lastUsedAt: Double,
    val sessionCount: Int,
    val runningSessionCount: Int,
)
