package com.dorverel.hermesandroid

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * This has the same target as the other kanban reload reference, and it also takes no arguments
 * and returns Unit.
 */
internal class MainActivityRenderKanban5Reload(private val activity: MainActivity) :
    FunctionReferenceImpl(
        0,
        Intrinsics.Kotlin::class.java,
        "reloadPage",
        "renderKanban\$reloadPage\$593(Lcom/dorverel/hermesandroid/MainActivity;)V",
        0
    ), Function0<Any?> {
    override operator fun invoke(): Any? {
        MainActivity.`renderKanban$reloadPage$593`(activity)
        return Unit
    }
}
