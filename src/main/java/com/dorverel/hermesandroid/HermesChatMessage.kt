/*
 * One chat message in a session, with its role, content and timestamp.
 */
package com.dorverel.hermesandroid

data class HermesChatMessage(
    val id: String,
    val sessionId: String,
    val role: String,
    val content: String,
    val timestamp: Long
)
