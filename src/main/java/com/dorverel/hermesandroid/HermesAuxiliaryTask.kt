/*
 * Describes one auxiliary task: its key, label and default timeouts.
 */
package com.dorverel.hermesandroid

data class HermesAuxiliaryTask(
    val key: String,
    val label: String,
    val defaultTimeout: Int = 0,
    val defaultDownloadTimeout: Int = 0
)
