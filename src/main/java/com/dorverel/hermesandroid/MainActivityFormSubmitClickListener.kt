package com.dorverel.hermesandroid

import android.view.View
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * The four inputs are forwarded by position as inputA to inputD, so swapping constructor arguments
 * silently swaps form values.
 */
class MainActivityFormSubmitClickListener(
    private val inputA: EditText,
    private val inputB: EditText,
    private val inputC: EditText,
    private val inputD: EditText,
    private val activity: MainActivity,
    private val button: Button,
    private val holder: Ref.ObjectRef<*>,
    private val onDone: Function0<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.onFormSubmitClick(
            inputA,
            inputB,
            inputC,
            inputD,
            activity,
            button,
            holder,
            onDone,
            view
        )
    }
}
