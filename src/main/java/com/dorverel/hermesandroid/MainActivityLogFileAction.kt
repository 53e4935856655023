package com.dorverel.hermesandroid

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * The row is fixed per action, so invoking it again repeats runLogFileAction for the same row with
 * the current holder contents.
 */
class MainActivityLogFileAction(
    private val row: HermesLogFileRow,
    private val holder: Ref.ObjectRef<*>,
    private val otherHolder: Ref.ObjectRef<*>,
    private val activity: MainActivity,
    private val container: LinearLayout,
    private val input: EditText
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        return MainActivity.runLogFileAction(
            row,
            holder,
            otherHolder,
            activity,
            container,
            input
        )
    }
}
