package com.dorverel.hermesandroid

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Ten values are forwarded by position, with the clicked view last. Keep their order matched to
 * onPanelClick, since several share the EditText type.
 */
class MainActivityPanelClickListener(
    private val holder: Ref.ObjectRef<*>,
    private val titleInput: EditText,
    private val container: LinearLayout,
    private val statusView: TextView,
    private val countView: TextView,
    private val activity: MainActivity,
    private val inputA: EditText,
    private val inputB: EditText,
    private val inputC: EditText,
    private val inputD: EditText
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.onPanelClick(
            holder,
            titleInput,
            container,
            statusView,
            countView,
            activity,
            inputA,
            inputB,
            inputC,
            inputD,
            view
        )
    }
}
