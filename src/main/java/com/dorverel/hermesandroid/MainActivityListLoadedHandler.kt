package com.dorverel.hermesandroid

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

class MainActivityListLoadedHandler(
    private val layout: LinearLayout,
    private val activity: MainActivity,
    private val firstHolder: Ref.ObjectRef<*>,
    private val secondHolder: Ref.ObjectRef<*>,
    private val otherLayout: LinearLayout,
    private val input: EditText
) : Function1<List<*>?, Any?> {
    /**
     * The list may be null and is passed through unchecked, so MainActivity.handleLoadedList must
     * cope with null and empty input itself.
     */
    override operator fun invoke(list: List<*>?): Any? {
        return MainActivity.handleLoadedList(
            layout,
            activity,
            firstHolder,
            secondHolder,
            otherLayout,
            input,
            list
        )
    }
}
