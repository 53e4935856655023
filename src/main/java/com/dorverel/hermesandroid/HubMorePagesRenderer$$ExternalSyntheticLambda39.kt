package com.dorverel.hermesandroid

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Click listener that passes its ten captured values, then the clicked view, to
 * HubMorePagesRenderer.
 */
class `HubMorePagesRenderer$$ExternalSyntheticLambda39`(
    @JvmField val `f$0`: EditText,
    @JvmField val `f$1`: HubMorePagesRenderer,
    @JvmField val `f$2`: Ref.ObjectRef<*>,
    @JvmField val `f$3`: TextView,
    @JvmField val `f$4`: HermesGroupChatRoom,
    @JvmField val `f$5`: Set<*>,
    @JvmField val `f$6`: Set<*>,
    @JvmField val `f$7`: String,
    @JvmField val `f$8`: List<*>,
    @JvmField val `f$9`: Ref.ObjectRef<*>,
) : View.OnClickListener {

    override fun onClick(view: View) {
        HubMorePagesRenderer.`$r8$lambda$vJEagdqMXblrhuSg6QWpumqLvxs`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, view)
    }
}
