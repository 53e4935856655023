/*
 * Captures a dialog, status string, HermesKanbanTask, activity, message and onDone callback so
 * MainActivity.runKanbanTaskAction can run later as a no-argument call; invoke returns its result
 * as is.
 */
package com.dorverel.hermesandroid

import android.app.AlertDialog
import kotlin.jvm.functions.Function0

class MainActivityKanbanTaskAction(
    private val dialog: AlertDialog,
    private val status: String,
    private val task: HermesKanbanTask,
    private val activity: MainActivity,
    private val message: String,
    private val onDone: Function0<*>
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        return MainActivity.runKanbanTaskAction(
            dialog,
            status,
            task,
            activity,
            message,
            onDone
        )
    }
}
