package com.dorverel.hermesandroid

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Lists and containers are held by reference, so onGroupClick sees their current contents on each
 * click, not a snapshot from construction. The provider is fixed per listener.
 */
class MainActivityGroupClickListener(
    private val groupHolder: Ref.ObjectRef<*>,
    private val provider: String,
    private val chipContainer: LinearLayout,
    private val activity: MainActivity,
    private val groups: MutableList<*>,
    private val modelList: LinearLayout,
    private val shownModels: MutableList<*>,
    private val detailContainer: LinearLayout,
    private val panelContainer: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.onGroupClick(
            groupHolder,
            provider,
            chipContainer,
            activity,
            groups,
            modelList,
            shownModels,
            detailContainer,
            panelContainer,
            view
        )
    }
}
