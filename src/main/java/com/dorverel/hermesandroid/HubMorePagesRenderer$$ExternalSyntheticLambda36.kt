package com.dorverel.hermesandroid

import android.widget.TextView
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class `HubMorePagesRenderer$$ExternalSyntheticLambda36`(
    @JvmField val `f$0`: HubMorePagesRenderer,
    @JvmField val `f$1`: HermesGroupChatRoom,
    @JvmField val `f$2`: Set<*>,
    @JvmField val `f$3`: List<*>,
    @JvmField val `f$4`: Ref.ObjectRef<*>,
    @JvmField val `f$5`: TextView,
    @JvmField val `f$6`: Map<*, *>,
    @JvmField val `f$7`: Set<*>,
    @JvmField val `f$8`: Set<*>,
) : Function2<Any?, Any?, Any?> {

    /**
     * Casts the first argument to String? and the second to JSONObject?. Nulls pass through, but
     * any other type throws ClassCastException.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return HubMorePagesRenderer.`$r8$lambda$rTmYSQlkNW4FA3ssm_S1yJ7sYb8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, obj as String?, obj2 as JSONObject?)
    }
}
