/*
 * Immutable model entry; contextTokens defaults to 0 and preview to false.
 */
package com.dorverel.hermesandroid

data class HermesModel(
    val id: String,
    val modelId: String,
    val provider: String,
    val label: String,
    val contextTokens: Int = 0,
    val preview: Boolean = false,
)
