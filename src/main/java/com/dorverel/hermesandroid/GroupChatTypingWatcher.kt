package com.dorverel.hermesandroid

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are shared, so a client or pending runnable swapped in elsewhere is seen here,
 * and the reverse.
 */
class GroupChatTypingWatcher internal constructor(
    private val client: Ref.ObjectRef<GroupChatClient>,
    private val room: HermesGroupChatRoom,
    private val stopTypingRunnable: Ref.ObjectRef<Runnable>,
    private val input: EditText,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    // Sends a typing notice and schedules a stop notice 2.5 s after the last keystroke.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Blank text or a disconnected client skips the typing notice.
        if (!s.isNullOrBlank() && client.element.connected) {
            client.element.typing(room.id)
            val runnable = stopTypingRunnable.element
            if (runnable != null) {
                // Cancelling the previous stop notice means only the timer from the latest
                // keystroke fires.
                input.removeCallbacks(runnable)
            }
            stopTypingRunnable.element = Runnable {
                client.element.stopTyping(room.id)
            }
            input.postDelayed(stopTypingRunnable.element, 2500L)
            return
        }
        // Reached when the text is blank or the client is not connected. A pending stop notice is
        // dropped, as this one takes its place.
        stopTypingRunnable.element?.let { input.removeCallbacks(it) }
        client.element.stopTyping(room.id)
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
