/*
 * Holds one immutable snapshot of a preview setup: install and run flags with a process id, the
 * current tag, endpoints, log paths and log text, the active and last actions, and a success,
 * accepted, message and code result.
 */
package com.dorverel.hermesandroid

data class HermesPreviewStatus(
    val previewDir: String,
    val exists: Boolean,
    val hasPackage: Boolean,
    val installed: Boolean,
    val running: Boolean,
    val pid: Int,
    val currentTag: String,
    val frontendUrl: String,
    val agentBridgeEndpoint: String,
    val logPath: String,
    val webuiHome: String,
    val actionLogPath: String,
    val devLogPath: String,
    val activeAction: String,
    val activeActionStartedAt: String,
    val lastAction: String,
    val lastActionCompletedAt: String,
    val lastActionSuccess: Boolean?,
    val lastActionMessage: String,
    val lastActionCode: String,
    val actionLog: String,
    val devLog: String,
    val success: Boolean?,
    val accepted: Boolean,
    val message: String,
    val code: String
) {
    /**
     * An empty or whitespace-only activeAction counts as no action running.
     */
    val hasActiveAction: Boolean get() = activeAction.isNotBlank()
}
