/*
 * Forwards a click to MainActivity.onOptionClick along with a fixed option label, the chip, reader
 * and text holders, the activity, the log box and the file list.
 */
package com.dorverel.hermesandroid

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class MainActivityOptionClickListener(
    private val chipHolder: Ref.ObjectRef<*>,
    private val label: String,
    private val activity: MainActivity,
    private val logBox: LinearLayout,
    private val readerHolder: Ref.ObjectRef<*>,
    private val textHolder: Ref.ObjectRef<*>,
    private val fileList: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // label is fixed per listener, and the view, possibly null, is passed last.
        MainActivity.onOptionClick(
            chipHolder,
            label,
            activity,
            logBox,
            readerHolder,
            textHolder,
            fileList,
            view
        )
    }
}
