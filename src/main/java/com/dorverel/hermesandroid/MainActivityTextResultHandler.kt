/*
 * Handles a string result for one JSONObject request by calling MainActivity.handleTextResult. It
 * passes the captured activity, the reply, messages, session and pending holders, the running
 * flag, the message container and the scroll view.
 */
package com.dorverel.hermesandroid

import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityTextResultHandler(
    private val activity: MainActivity,
    private val request: JSONObject,
    private val replyHolder: Ref.ObjectRef<*>,
    private val running: Ref.BooleanRef,
    private val container: LinearLayout,
    private val scrollView: ScrollView,
    private val messagesHolder: Ref.ObjectRef<*>,
    private val sessionHolder: Ref.ObjectRef<*>,
    private val pendingHolder: Ref.ObjectRef<*>
) : Function1<String?, Any?> {
    override operator fun invoke(value: String?): Any? {
        // The result value goes last and may be null. running is a BooleanRef, so a flag set by
        // handleTextResult is seen by anything else holding the same ref.
        return MainActivity.handleTextResult(
            activity,
            request,
            replyHolder,
            running,
            container,
            scrollView,
            messagesHolder,
            sessionHolder,
            pendingHolder,
            value
        )
    }
}
