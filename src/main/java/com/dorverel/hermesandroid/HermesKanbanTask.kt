/*
 * Holds one kanban task; the fields after status default to empty strings or an empty JSONObject.
 */
package com.dorverel.hermesandroid

import org.json.JSONObject

data class HermesKanbanTask(
    val id: String,
    val title: String,
    val status: String,
    val body: String = "",
    val assignee: String = "",
    val priority: String = "",
    val raw: JSONObject = JSONObject()
)
