/*
 * Identifies a kanban board and builds its display label.
 */
package com.dorverel.hermesandroid

data class HermesKanbanBoard(
    val slug: String,
    val name: String,
    val icon: String = ""
) {
    /**
     * Blank parts are skipped, and a blank name falls back to the slug.
     */
    val label: String
        get() = listOf(icon, name.ifBlank { slug }).filter { it.isNotBlank() }.joinToString(" ")
}
