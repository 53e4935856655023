package com.dorverel.hermesandroid

import android.view.View
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * The enabled flag is fixed when the listener is built, so a different value needs a new listener
 * instance.
 */
class MainActivityCodingAgentClickListener(
    private val activity: MainActivity,
    private val button: Button,
    private val enabled: Boolean,
    private val firstInput: EditText,
    private val secondInput: EditText,
    private val status: HermesCodingAgentStatus,
    private val holder: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.onCodingAgentClick(
            activity,
            button,
            enabled,
            firstInput,
            secondInput,
            status,
            holder,
            view
        )
    }
}
