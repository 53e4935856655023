/*
 * Immutable bridge snapshot combining endpoint reachability, error text, broker flags, optional
 * broker process usage and per-worker usage.
 */
package com.dorverel.hermesandroid

data class HermesPerformanceBridgeSnapshot(
    val endpoint: String,
    val reachable: Boolean,
    val error: String,
    val brokerRunning: Boolean,
    val brokerReady: Boolean,
    val brokerProcess: HermesPerformanceProcessUsage?,
    val workers: List<HermesPerformanceWorkerUsage>,
    val totalWorkerMemoryRssBytes: Long,
)
