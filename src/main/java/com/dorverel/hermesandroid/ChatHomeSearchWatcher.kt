/*
 * Text watcher that re-renders the chat home list on every text change, filtering the latest
 * sessions by the trimmed search text.
 */
package com.dorverel.hermesandroid

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class ChatHomeSearchWatcher internal constructor(
    private val latestSessions: Ref.ObjectRef<List<HermesChatSession>>,
    private val list: LinearLayout,
    private val activity: MainActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Reads latestSessions.element at each change rather than once at construction, so a
        // session list swapped in later is used; null text becomes an empty query, and "  foo "
        // filters by "foo".
        MainActivity.renderChatHome(list, activity, latestSessions.element, s?.toString().orEmpty().trim())
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
