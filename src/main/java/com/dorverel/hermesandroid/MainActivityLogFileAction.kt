package com.dorverel.hermesandroid

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * The row is fixed per action, so invoking it again repeats runLogFileAction for the same row with
 * the current readerHolder contents.
 */
class MainActivityLogFileAction(
    private val row: HermesLogFileRow,
    private val readerHolder: Ref.ObjectRef<*>,
    private val textHolder: Ref.ObjectRef<*>,
    private val activity: MainActivity,
    private val logBox: LinearLayout,
    private val query: EditText
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        return MainActivity.runLogFileAction(
            row,
            readerHolder,
            textHolder,
            activity,
            logBox,
            query
        )
    }
}
