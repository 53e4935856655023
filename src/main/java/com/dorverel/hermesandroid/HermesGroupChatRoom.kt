/*
 * Describes a group chat room with its invite code and token-based history limits.
 */
package com.dorverel.hermesandroid

data class HermesGroupChatRoom(
    val id: String,
    val name: String,
    val inviteCode: String,
    val triggerTokens: Int,
    val maxHistoryTokens: Int,
    val tailMessageCount: Int,
    val totalTokens: Int
) {
    /**
     * Falls back to the id, then to a fixed placeholder, when the name is blank.
     */
    val displayName: String
        get() = name.ifBlank { id.ifBlank { "未命名房间" } }
}
