/*
 * Text watcher that re-renders the log view each time the query field's text changes.
 */
package com.dorverel.hermesandroid

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class LogsQueryWatcher internal constructor(
    private val logBox: LinearLayout,
    private val currentText: Ref.ObjectRef<String>,
    private val activity: MainActivity,
    private val query: EditText
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The changed text s is ignored; renderLogContent gets the query EditText itself and the
        // shared currentText holder, so it reads their values at call time.
        MainActivity.renderLogContent(logBox, currentText, activity, query)
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
