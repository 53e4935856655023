/*
 * Callback that reloads the activity's kanban board each time it is invoked.
 */
package com.dorverel.hermesandroid

internal class BoardChipReloadAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        MainActivity.reloadKanban(activity)
    }
}
