/*
 * One log file entry, with size and modified kept as text that defaults to empty.
 */
package com.dorverel.hermesandroid

data class HermesLogFileRow(
    val name: String,
    val size: String = "",
    val modified: String = ""
)
