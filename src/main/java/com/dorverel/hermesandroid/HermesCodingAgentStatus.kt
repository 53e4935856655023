/*
 * Describes one coding agent's install state and derives labels for display.
 */
package com.dorverel.hermesandroid

data class HermesCodingAgentStatus(
    val id: String,
    val name: String,
    val provider: String,
    val command: String,
    val packageName: String,
    val installed: Boolean,
    val version: String,
    val rawVersion: String,
    val error: String,
) {
    val displayName: String
        get() = name.ifBlank { if (id == "claude-code") "Claude Code" else if (id == "codex") "Codex" else id }

    val versionLabel: String
        get() = version.ifBlank { rawVersion.ifBlank { if (installed) "已安装" else "未安装" } }
}
