/*
 * Holds one tool's name and a description that defaults to empty.
 */
package com.dorverel.hermesandroid

data class HermesMcpToolDetail(
    val name: String,
    val description: String = ""
)
