/*
 * Hands each editor action to MainActivity.onInputEditorAction. The captured reply, messages,
 * session and pending holders, the running flag, the views and the status text go ahead of the
 * event details.
 */
package com.dorverel.hermesandroid

import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The Ref holders and the running flag are shared cells, so values set elsewhere are seen on each editor
 * action.
 */
class MainActivityInputEditorActionListener(
    private val replyHolder: Ref.ObjectRef<*>,
    private val activity: MainActivity,
    private val inputView: TextView,
    private val running: Ref.BooleanRef,
    private val messagesHolder: Ref.ObjectRef<*>,
    private val messageContainer: LinearLayout,
    private val scrollView: ScrollView,
    private val sessionHolder: Ref.ObjectRef<*>,
    private val pendingHolder: Ref.ObjectRef<*>,
    private val statusView: TextView
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The editor's own view, actionId and event are appended after the captured values.
        // Android passes a null event when the action did not come from a key press. The Boolean
        // returned tells Android whether the action was consumed.
        return MainActivity.onInputEditorAction(
            replyHolder,
            activity,
            inputView,
            running,
            messagesHolder,
            messageContainer,
            scrollView,
            sessionHolder,
            pendingHolder,
            statusView,
            view,
            actionId,
            event
        )
    }
}
