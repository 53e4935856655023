package com.dorverel.hermesandroid

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

/**
 * Adapts a failure callback to MainActivity.handleLoadFailure, passing the captured views and
 * textHolder first and the throwable, possibly null, last.
 */
class MainActivityLoadFailureHandler(
    private val fileList: LinearLayout,
    private val activity: MainActivity,
    private val logBox: LinearLayout,
    private val textHolder: Ref.ObjectRef<*>,
    private val query: EditText
) : Function1<Throwable?, Any?> {
    override operator fun invoke(throwable: Throwable?): Any? {
        return MainActivity.handleLoadFailure(
            fileList,
            activity,
            logBox,
            textHolder,
            query,
            throwable
        )
    }
}
