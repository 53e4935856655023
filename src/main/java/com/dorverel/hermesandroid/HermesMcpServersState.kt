package com.dorverel.hermesandroid

/**
 * Full server state containing all MCP servers.
 */
data class HermesMcpServersState(
    val ok: Boolean,
    val servers: List<HermesMcpServerInfo>,
    val totalTools: Int,
    val error: String
) {
    /** Number of enabled + connected servers. */
    val connectedCount: Int get() = servers.count { it.connected && it.enabled }

    /** Number of disabled servers. */
    val disabledCount: Int get() = servers.count { !it.enabled }
}
