package com.dorverel.hermesandroid

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import kotlin.Pair
import kotlin.jvm.internal.Ref

/**
 * Click listener holding a button, the channel state, five pairs, two switches, two text fields
 * and a shared reference.
 */
class `HubMorePagesRenderer$$ExternalSyntheticLambda32`(
    @JvmField val `f$0`: HubMorePagesRenderer,
    @JvmField val `f$1`: Button,
    @JvmField val `f$2`: HermesChannelState,
    @JvmField val `f$3`: Pair<*, *>,
    @JvmField val `f$4`: Pair<*, *>,
    @JvmField val `f$5`: Pair<*, *>,
    @JvmField val `f$6`: Pair<*, *>,
    @JvmField val `f$7`: Pair<*, *>,
    @JvmField val `f$8`: Switch,
    @JvmField val `f$9`: EditText,
    @JvmField val `f$10`: EditText,
    @JvmField val `f$11`: Switch,
    @JvmField val `f$12`: Ref.ObjectRef<*>,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The captured values go first, in declaration order, and the clicked view goes last.
        HubMorePagesRenderer.`$r8$lambda$FvCnUW_vzgHGuUUqHZl416ad5rk`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, view)
    }
}
