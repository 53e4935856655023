/*
 * Immutable session counts: active, running, and a count for each profile key.
 */
package com.dorverel.hermesandroid

data class HermesPerformanceSessionsSnapshot(
    val active: Int,
    val running: Int,
    val byProfile: Map<String, Int>,
)
