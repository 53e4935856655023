package com.dorverel.hermesandroid

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Lists and containers are held by reference, so onGroupClick sees their current contents on each
 * click, not a snapshot from construction. The label is fixed per listener.
 */
class MainActivityGroupClickListener(
    private val holder: Ref.ObjectRef<*>,
    private val label: String,
    private val container: LinearLayout,
    private val activity: MainActivity,
    private val items: MutableList<*>,
    private val listContainer: LinearLayout,
    private val otherItems: MutableList<*>,
    private val secondContainer: LinearLayout,
    private val thirdContainer: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.onGroupClick(
            holder,
            label,
            container,
            activity,
            items,
            listContainer,
            otherItems,
            secondContainer,
            thirdContainer,
            view
        )
    }
}
