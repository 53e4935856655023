/*
 * Callback that reloads the activity's kanban board on each invocation.
 */
package com.dorverel.hermesandroid

internal class FilterChipReloadAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        MainActivity.reloadKanban(activity)
    }
}
