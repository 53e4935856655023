/*
 * Immutable record pairing an integer id, provider and model with a context limit.
 */
package com.dorverel.hermesandroid

data class HermesModelContext(
    val id: Int,
    val provider: String,
    val model: String,
    val contextLimit: Int,
)
