/*
 * Holds one plugin's metadata as plain strings and string lists, and derives a display name that
 * falls back from name to key to a fixed label.
 */
package com.dorverel.hermesandroid

data class HermesPluginInfo(
    val key: String,
    val name: String,
    val kind: String,
    val source: String,
    val configStatus: String,
    val effectiveStatus: String,
    val version: String,
    val description: String,
    val author: String,
    val path: String,
    val providesTools: List<String>,
    val providesHooks: List<String>,
    val requiresEnv: List<String>,
) {
    /**
     * Blank means empty or whitespace only. For example, name " " with key "x" gives "x", and a
     * blank name and key give the fixed placeholder.
     */
    val displayName: String get() = name.ifBlank { key.ifBlank { "未命名插件" } }
}
