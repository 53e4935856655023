package com.dorverel.hermesandroid

/**
 * Raw configuration for a single MCP server entry.
 */
data class HermesMcpServerConfig(
    val command: String = "",
    val args: List<String> = emptyList(),
    val url: String = "",
    val enabled: Boolean = true,
    val transport: String = "",
    val includedTools: List<String> = emptyList(),
    val excludedTools: List<String> = emptyList()
) {
    /** Human-readable command line for display. */
    val commandLine: String get() {
        // A non-blank url takes precedence, so command and args are then ignored.
        if (url.isNotBlank()) return url
        val parts = listOf(command) + args
        // Blank parts are dropped; if nothing remains, a dash is shown instead.
        return parts.filter { it.isNotBlank() }.joinToString(" ").ifBlank { "—" }
    }
}
