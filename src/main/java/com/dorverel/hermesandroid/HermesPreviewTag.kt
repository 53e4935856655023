/*
 * Names a preview tag, with sha defaulting to empty when omitted.
 */
package com.dorverel.hermesandroid

data class HermesPreviewTag(
    val name: String,
    val sha: String = ""
)
