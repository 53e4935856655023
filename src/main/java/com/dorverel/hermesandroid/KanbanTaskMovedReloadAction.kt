/*
 * Has the same shape as KanbanTaskCreatedReloadAction: a Function0 that calls
 * MainActivity.reloadKanban on the captured activity and returns Unit.
 */
package com.dorverel.hermesandroid

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The superclass arguments record arity 0 and the reloadKanban name and signature.
 */
internal class KanbanTaskMovedReloadAction(private val activity: MainActivity) :
    FunctionReferenceImpl(
        0,
        Intrinsics.Kotlin::class.java,
        "reloadKanban",
        "reloadKanban(Lcom/dorverel/hermesandroid/MainActivity;)V",
        0
    ), Function0<Any?> {
    override operator fun invoke(): Any? {
        MainActivity.reloadKanban(activity)
        return Unit
    }
}
