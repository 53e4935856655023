/*
 * Immutable snapshot grouping system, web, bridge and session data under one timestamp.
 */
package com.dorverel.hermesandroid

data class HermesPerformanceRuntimeSnapshot(
    val timestamp: Double,
    val system: HermesPerformanceSystemSnapshot,
    val web: HermesPerformanceWebSnapshot,
    val bridge: HermesPerformanceBridgeSnapshot,
    val sessions: HermesPerformanceSessionsSnapshot,
) {
    val workerCount: Int
        get() = bridge.workers.size

    /**
     * Recomputed on each access; only running worker processes count, so 3 workers with one
     * stopped gives 2.
     */
    val runningWorkerCount: Int
        get() = bridge.workers.count { it.process.running }
}
