/*
 * Bundles a group chat room with its messages and agent and member counts.
 */
package com.dorverel.hermesandroid

data class HermesGroupChatDetail(
    val room: HermesGroupChatRoom,
    val messages: List<HermesGroupChatMessage>,
    val agents: Int,
    val members: Int
)
