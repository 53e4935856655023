/*
 * Groups a provider's label, base URL and model names; builtin defaults to false.
 */
package com.dorverel.hermesandroid

data class HermesProviderGroup(
    val provider: String,
    val label: String,
    val baseUrl: String,
    val models: List<String>,
    val builtin: Boolean = false
)
