/*
 * Groups the plugin entries with warnings, runtime paths and whether project plugins are enabled.
 */
package com.dorverel.hermesandroid

data class HermesPluginsState(
    val plugins: List<HermesPluginInfo>,
    val warnings: List<String>,
    val hermesAgentRoot: String,
    val pythonExecutable: String,
    val cwd: String,
    val projectPluginsEnabled: Boolean,
)
