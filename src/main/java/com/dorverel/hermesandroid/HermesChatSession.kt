/*
 * Holds one chat session's metadata for listing.
 */
package com.dorverel.hermesandroid

data class HermesChatSession(
    val id: String,
    val title: String,
    val preview: String,
    val model: String,
    val provider: String,
    val lastActive: Long,
    val messageCount: Int,
) {
    /**
     * Uses the title, else the preview, else a fixed default label, then cuts the result to 48
     * characters.
     */
    val displayTitle: String
        get() = title.ifBlank { preview.ifBlank { "新会话" } }.take(48)
}
