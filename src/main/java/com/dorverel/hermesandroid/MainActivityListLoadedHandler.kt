/*
 * Receives a loaded list and passes it to MainActivity.handleLoadedList, along with the file list,
 * activity, reader and text holders, log box and query field captured earlier.
 */
package com.dorverel.hermesandroid

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

class MainActivityListLoadedHandler(
    private val fileList: LinearLayout,
    private val activity: MainActivity,
    private val readerHolder: Ref.ObjectRef<*>,
    private val textHolder: Ref.ObjectRef<*>,
    private val logBox: LinearLayout,
    private val query: EditText
) : Function1<List<*>?, Any?> {
    override operator fun invoke(list: List<*>?): Any? {
        // The list arrives last and may be null; handleLoadedList's result is returned unchanged.
        return MainActivity.handleLoadedList(
            fileList,
            activity,
            readerHolder,
            textHolder,
            logBox,
            query,
            list
        )
    }
}
