/*
 * Bundles what describes a launched coding agent: its identity and model settings, its
 * directories, commands and terminal choice.
 */
package com.dorverel.hermesandroid

data class HermesCodingAgentLaunchResult(
    val agentId: String,
    val mode: String,
    val profile: String,
    val provider: String,
    val model: String,
    val rootDir: String,
    val workspaceDir: String,
    val command: String,
    val shellCommand: String,
    val nativeTerminal: Boolean,
    val terminal: String,
)
