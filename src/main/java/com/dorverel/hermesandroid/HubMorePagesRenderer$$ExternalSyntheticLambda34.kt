package com.dorverel.hermesandroid

import android.widget.LinearLayout
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * No-argument callback that passes its ten captured values to HubMorePagesRenderer, in declaration
 * order.
 */
class `HubMorePagesRenderer$$ExternalSyntheticLambda34`(
    @JvmField val `f$0`: Ref.BooleanRef,
    @JvmField val `f$1`: LinearLayout,
    @JvmField val `f$2`: List<*>,
    @JvmField val `f$3`: HubMorePagesRenderer,
    @JvmField val `f$4`: Set<*>,
    @JvmField val `f$5`: Set<*>,
    @JvmField val `f$6`: Set<*>,
    @JvmField val `f$7`: Ref.ObjectRef<*>,
    @JvmField val `f$8`: HermesGroupChatRoom,
    @JvmField val `f$9`: Ref.ObjectRef<*>,
) : Function0<Any?> {

    override fun invoke(): Any? {
        return HubMorePagesRenderer.`$r8$lambda$WJ9mL5IB4OmMM1cukY6pdvqbcZM`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`)
    }
}
