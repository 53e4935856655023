/*
 * Sends a click to MainActivity.onJobClick together with one HermesJob, its name, schedule,
 * prompt, skills, deliver and repeat inputs, the sheet holder and the onSave callback, all
 * captured when the listener is made.
 */
package com.dorverel.hermesandroid

import android.view.View
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class MainActivityJobClickListener(
    private val activity: MainActivity,
    private val button: Button,
    private val job: HermesJob,
    private val nameInput: EditText,
    private val scheduleInput: EditText,
    private val promptInput: EditText,
    private val skillsInput: EditText,
    private val deliverInput: EditText,
    private val repeatInput: EditText,
    private val sheetHolder: Ref.ObjectRef<*>,
    private val onSave: Function0<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // EditText objects, not text snapshots, are captured, and the job stays the one given at
        // construction. The clicked view, possibly null, is the final argument.
        MainActivity.onJobClick(
            activity,
            button,
            job,
            nameInput,
            scheduleInput,
            promptInput,
            skillsInput,
            deliverInput,
            repeatInput,
            sheetHolder,
            onSave,
            view
        )
    }
}
