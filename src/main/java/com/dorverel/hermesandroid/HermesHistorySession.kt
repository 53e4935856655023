/*
 * Summarizes one stored chat session for display in a history list.
 */
package com.dorverel.hermesandroid

data class HermesHistorySession(
    val id: String,
    val title: String,
    val source: String,
    val model: String,
    val provider: String,
    val preview: String,
    val profile: String,
    val webuiImported: Boolean,
    val messageCount: Int,
    val startedAt: Double
) {
    /**
     * Uses the title, else the preview, else a fixed placeholder, then keeps at most 64
     * characters, so a blank title with a 100-character preview shows its first 64.
     */
    val displayTitle: String get() = title.ifBlank { preview.ifBlank { "新会话" } }.take(64)
}
