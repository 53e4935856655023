package com.dorverel.hermesandroid

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * No-argument callback that passes its seven captured values, in declaration order, to
 * HubMorePagesRenderer.
 */
class `HubMorePagesRenderer$$ExternalSyntheticLambda23`(
    @JvmField val `f$0`: HubMorePagesRenderer,
    @JvmField val `f$1`: Ref.ObjectRef<*>,
    @JvmField val `f$2`: HermesGroupChatRoom,
    @JvmField val `f$3`: HermesGroupChatMessage,
    @JvmField val `f$4`: Set<*>,
    @JvmField val `f$5`: Set<*>,
    @JvmField val `f$6`: Ref.ObjectRef<*>,
) : Function0<Any?> {

    override fun invoke(): Any? {
        return HubMorePagesRenderer.`$r8$lambda$09rnsk8jtQUvVZ_7_dFgmaD0Rfw`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`)
    }
}
