/*
 * Outcome of an MCP action: a success flag, message and error text, and tool names.
 */
package com.dorverel.hermesandroid

data class HermesMcpActionResult(
    val ok: Boolean,
    val message: String,
    val error: String,
    val tools: List<String>
)
