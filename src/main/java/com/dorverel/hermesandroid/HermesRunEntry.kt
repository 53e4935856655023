package com.dorverel.hermesandroid

/**
 * 一次任务运行的输出记录。
 */
data class HermesRunEntry(
    val jobId: String,
    val fileName: String,
    val runTime: String,
    val size: Int,
)
