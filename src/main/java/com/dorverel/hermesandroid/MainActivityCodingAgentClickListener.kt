package com.dorverel.hermesandroid

import android.view.View
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * The nativeTerminal flag is fixed when the listener is built, so a different value needs a new
 * listener instance.
 */
class MainActivityCodingAgentClickListener(
    private val activity: MainActivity,
    private val button: Button,
    private val nativeTerminal: Boolean,
    private val providerInput: EditText,
    private val modelInput: EditText,
    private val status: HermesCodingAgentStatus,
    private val resultHolder: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.onCodingAgentClick(
            activity,
            button,
            nativeTerminal,
            providerInput,
            modelInput,
            status,
            resultHolder,
            view
        )
    }
}
