/*
 * Packages a devices reload for the captured activity as a Function0 that behaves just like
 * DevicesReloadButtonAction: invoke calls MainActivity.reloadDevices and yields Unit.
 */
package com.dorverel.hermesandroid

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Reference metadata names reloadDevices with arity 0.
 */
internal class DevicesScanReloadAction(private val activity: MainActivity) :
    FunctionReferenceImpl(
        0,
        Intrinsics.Kotlin::class.java,
        "reloadDevices",
        "reloadDevices(Lcom/dorverel/hermesandroid/MainActivity;)V",
        0
    ), Function0<Any?> {
    override operator fun invoke(): Any? {
        MainActivity.reloadDevices(activity)
        return Unit
    }
}
