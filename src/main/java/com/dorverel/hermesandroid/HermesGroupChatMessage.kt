/*
 * Holds one group chat message, linked to its room and sender by id strings.
 */
package com.dorverel.hermesandroid

data class HermesGroupChatMessage(
    val id: String,
    val roomId: String,
    val senderId: String,
    val senderName: String,
    val content: String,
    val timestamp: Double
)
