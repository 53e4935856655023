/*
 * Defers MainActivity.runDialogAction as a no-argument function bound to one activity, title,
 * message, dialog and callback; invoke returns that method's result unchanged.
 */
package com.dorverel.hermesandroid

import android.app.AlertDialog
import kotlin.jvm.functions.Function0

class MainActivityDialogAction(
    private val activity: MainActivity,
    private val title: String,
    private val message: String,
    private val dialog: AlertDialog,
    private val callback: Function0<*>
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        return MainActivity.runDialogAction(
            activity,
            title,
            message,
            dialog,
            callback
        )
    }
}
