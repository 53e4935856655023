package com.dorverel.hermesandroid

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

/**
 * Adapts a failure callback to MainActivity.handleLoadFailure, passing the captured views and
 * holder first and the throwable, possibly null, last.
 */
class MainActivityLoadFailureHandler(
    private val layout: LinearLayout,
    private val activity: MainActivity,
    private val otherLayout: LinearLayout,
    private val holder: Ref.ObjectRef<*>,
    private val input: EditText
) : Function1<Throwable?, Any?> {
    override operator fun invoke(throwable: Throwable?): Any? {
        return MainActivity.handleLoadFailure(
            layout,
            activity,
            otherLayout,
            holder,
            input,
            throwable
        )
    }
}
