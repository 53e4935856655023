package com.dorverel.hermesandroid

import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityTextResultHandler(
    private val activity: MainActivity,
    private val json: JSONObject,
    private val resultHolder: Ref.ObjectRef<*>,
    private val flag: Ref.BooleanRef,
    private val container: LinearLayout,
    private val scrollView: ScrollView,
    private val stateHolder: Ref.ObjectRef<*>,
    private val holderA: Ref.ObjectRef<*>,
    private val holderB: Ref.ObjectRef<*>
) : Function1<String?, Any?> {
    /**
     * The value may be null and is forwarded unchecked. The JSONObject is captured at
     * construction, so every call passes the same instance.
     */
    override operator fun invoke(value: String?): Any? {
        return MainActivity.handleTextResult(
            activity,
            json,
            resultHolder,
            flag,
            container,
            scrollView,
            stateHolder,
            holderA,
            holderB,
            value
        )
    }
}
