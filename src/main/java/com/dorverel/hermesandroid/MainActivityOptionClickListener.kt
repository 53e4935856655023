package com.dorverel.hermesandroid

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Each instance carries its own fixed label, which is passed with the holders and containers to
 * MainActivity.onOptionClick on every click.
 */
class MainActivityOptionClickListener(
    private val holder: Ref.ObjectRef<*>,
    private val label: String,
    private val activity: MainActivity,
    private val container: LinearLayout,
    private val firstHolder: Ref.ObjectRef<*>,
    private val secondHolder: Ref.ObjectRef<*>,
    private val rowContainer: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.onOptionClick(
            holder,
            label,
            activity,
            container,
            firstHolder,
            secondHolder,
            rowContainer,
            view
        )
    }
}
