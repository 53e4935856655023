/*
 * Passes clicks to MainActivity.onPanelClick with the group holder, the name, provider, base URL,
 * API key and filter inputs, the list container, and the status and count views, all captured by
 * the listener.
 */
package com.dorverel.hermesandroid

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MainActivityPanelClickListener(
    private val groupHolder: Ref.ObjectRef<*>,
    private val nameInput: EditText,
    private val listContainer: LinearLayout,
    private val statusView: TextView,
    private val countView: TextView,
    private val activity: MainActivity,
    private val providerInput: EditText,
    private val baseUrlInput: EditText,
    private val apiKeyInput: EditText,
    private val filterInput: EditText
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Inputs are handed over as EditText objects, so onPanelClick sees their text as it stands
        // at click time. The view comes last and can be null.
        MainActivity.onPanelClick(
            groupHolder,
            nameInput,
            listContainer,
            statusView,
            countView,
            activity,
            providerInput,
            baseUrlInput,
            apiKeyInput,
            filterInput,
            view
        )
    }
}
