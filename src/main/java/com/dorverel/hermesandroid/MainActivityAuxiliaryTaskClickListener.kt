/*
 * Bridges a View click to MainActivity.onAuxiliaryTaskClick, passing the inputs, payload, task,
 * save button, payload holder and onSave callback that were captured at construction, plus the
 * clicked view.
 */
package com.dorverel.hermesandroid

import android.view.View
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class MainActivityAuxiliaryTaskClickListener(
    private val timeoutInput: EditText,
    private val extraBodyInput: EditText,
    private val activity: MainActivity,
    private val downloadTimeoutInput: EditText,
    private val payload: HermesAuxiliaryPayload,
    private val task: HermesAuxiliaryTask,
    private val providerInput: EditText,
    private val modelInput: EditText,
    private val saveButton: Button,
    private val payloadHolder: Ref.ObjectRef<*>,
    private val onSave: Function0<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Arguments go by position in constructor order, with the view last, and the view may be
        // null. payloadHolder is a Ref cell, so onAuxiliaryTaskClick sees whatever it holds at
        // click time.
        MainActivity.onAuxiliaryTaskClick(
            timeoutInput,
            extraBodyInput,
            activity,
            downloadTimeoutInput,
            payload,
            task,
            providerInput,
            modelInput,
            saveButton,
            payloadHolder,
            onSave,
            view
        )
    }
}
