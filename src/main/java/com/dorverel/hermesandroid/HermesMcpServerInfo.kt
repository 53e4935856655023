package com.dorverel.hermesandroid

/**
 * Summary of an MCP server.
 */
data class HermesMcpServerInfo(
    /** Server name. */
    val name: String,
    /** Transport type. */
    val transport: String,
    /** Whether the server is currently connected. */
    val connected: Boolean,
    /** Number of tools. */
    val tools: Int,
    /** Number of tools registered from this server. */
    val toolsRegistered: Int,
    /** Names of discovered MCP tools. */
    val toolNames: List<String>,
    /** Registered tool names. */
    val toolNamesRegistered: List<String>,
    /** Detailed discovered tool list. */
    val toolDetails: List<HermesMcpToolDetail>,
    /** Error message, empty if none. */
    val error: String,
    /** Raw server configuration. */
    val rawConfig: HermesMcpServerConfig
) {
    /** Enabled flag taken from the raw configuration. */
    val enabled: Boolean get() = rawConfig.enabled

    val statusLabel: String
        get() = when {
            // Disabled is checked before connected, so a disabled server never shows the connected
            // label, even while still connected. An enabled server that is not connected falls
            // through to the last label.
            !enabled -> "已停用"
            connected -> "已连接"
            else -> "未连接"
        }
}
