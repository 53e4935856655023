/*
 * Holds one scheduled job's settings and run history, and derives a status label from its state
 * and enabled flag.
 */
package com.dorverel.hermesandroid

data class HermesJob(
    val id: String,
    val name: String,
    val schedule: String,
    val prompt: String,
    val deliver: String,
    val model: String,
    val provider: String,
    val enabled: Boolean,
    val state: String,
    val lastRunAt: String,
    val nextRunAt: String,
    val lastStatus: String,
    val lastError: String
) {
    /**
     * State is checked first, so a disabled job whose state is paused still shows the paused
     * label.
     */
    val statusLabel: String
        get() = when {
            state == "running" -> "运行中"
            state == "paused" -> "已暂停"
            !enabled -> "已禁用"
            else -> "已调度"
        }
}
