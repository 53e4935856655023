/*
 * Text watcher that rebuilds a model chooser dialog's list on each change to its search field,
 * passing along the fixed model list, current selection, server-default option and pick callback.
 */
package com.dorverel.hermesandroid

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class ModelChooserSearchWatcher internal constructor(
    private val list: Ref.ObjectRef<LinearLayout>,
    private val allowServerDefault: Boolean,
    private val currentId: String,
    private val activity: MainActivity,
    private val models: List<HermesModel>,
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
    private val onPicked: (HermesModel) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The list and dialog go in as Ref holders, not values, so renderModelChooser sees
        // whatever layout and dialog they hold at call time; the filter is the trimmed text, with
        // null treated as empty.
        MainActivity.renderModelChooser(
            list,
            allowServerDefault,
            currentId,
            activity,
            models,
            dialogRef,
            onPicked,
            s?.toString().orEmpty().trim()
        )
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
