/*
 * Drives the chat tab. showChatHome loads the sessions through run and draws a filterable card for
 * each. Opening a conversation shows a page without scroll, and renderConversation creates fresh
 * shared cells, installs handlers on the activity's single chat client, connects, loads the
 * history and only then resumes the session. Sends from the keyboard, the send button and clarify
 * answers all go through sendChatInput, which appends the user's message and starts a run.
 * Streamed deltas build a temporary bubble, and endRun turns the finished reply into a message.
 */
package com.dorverel.hermesandroid

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// The 对话 tab: the conversation list with search, rename and delete, the model chooser, and a
// conversation page whose replies stream in over the app's one ChatRunClient.
//
// A conversation page keeps its state in shared cells, handed to the input's editor action
// listener and to the approval / clarify answer handler alike:
//   reply (replyHolder)         StringBuilder, the reply streamed in so far
//   messages (messagesHolder)   MutableList<HermesChatMessage>, the conversation
//   session (sessionHolder)     String, the session id
//   pending (pendingHolder)     View?, the bubble of the reply being streamed
//   running                     whether a run is going on
//   status (statusView)         the status line

fun MainActivity.showChatHome(root: LinearLayout) {
    // Back on the list, the live run connection of the conversation left behind is closed.
    chat.disconnect()
    val list = Ui.v(this, 0)
    val actions = Ui.h(this)
    val create = Ui.button(this, "新对话", true)
    // The button shows the saved model choice: blank reads as the server default, and :: shows as
    // a slash.
    val model = Ui.button(this, "模型：" + chatModelLabel(store.getSelectedModelId()))
    addWeightedButton(actions, create)
    addWeightedButton(actions, model)
    val search = Ui.input(this, "搜索对话")
    root.addView(Ui.caption(this, "和 Hermes 对话：点开会话继续聊，回复会实时流式显示。"))
    root.addView(actions, lp(10))
    root.addView(search, lp(10))
    root.addView(list, lp(8))
    list.addView(Ui.caption(this, "加载中..."))
    create.setOnClickListener { openConversation(null) }
    model.setOnClickListener {
        // Picking a model saves it and calls refresh, which redraws this page and loads the list
        // again.
        showModelChooser(true, store.getSelectedModelId()) { picked ->
            store.setSelectedModelId(picked.id)
            toast("已选择 " + picked.label)
            refresh()
        }
    }
    // The watcher reads the cell on each keystroke, so it filters the list loaded later.
    val latest = Ref.ObjectRef<List<HermesChatSession>>()
    latest.element = emptyList()
    search.addTextChangedListener(ChatHomeSearchWatcher(latest, list, this))
    run("加载对话", { api.fetchConversations(store.auth) }, { error ->
        list.removeAllViews()
        // The error text is cut to 180 characters.
        list.addView(emptyCard("对话加载失败", (error.message ?: "当前服务端没有返回会话").take(180)))
    }) { sessions ->
        latest.element = sessions
        // The current search text is applied at once, so a query typed before the load finished
        // still filters the list.
        MainActivity.renderChatHome(list, this, sessions, search.text.toString().trim())
    }
}

/** Draws the conversations whose title, preview, model or id contain the query (any case). */
fun MainActivity.Companion.renderChatHome(list: LinearLayout, activity: MainActivity, sessions: List<HermesChatSession>, query: String) {
    list.removeAllViews()
    // Matching ignores case; a blank query keeps every session.
    val shown = sessions.filter {
        query.isBlank() ||
            it.displayTitle.contains(query, true) ||
            it.preview.contains(query, true) ||
            it.model.contains(query, true) ||
            it.id.contains(query, true)
    }
    // The count shows the total alone without a query, otherwise shown over total, such as 3 / 12.
    list.addView(activity.meta("会话", if (query.isBlank()) "${sessions.size}" else "${shown.size} / ${sessions.size}"))
    when {
        shown.isNotEmpty() -> shown.forEach { list.addView(activity.conversationCard(it)) }
        query.isBlank() -> list.addView(activity.emptyCard("暂无对话", "点“新对话”开始第一段对话。"))
        else -> list.addView(activity.emptyCard("没有匹配的对话", "没有会话包含“$query”。"))
    }
}

private fun MainActivity.conversationCard(session: HermesChatSession): View {
    val body = Ui.v(this, 0)
    body.addView(bold(Ui.body(this, session.displayTitle, Ui.TEXT, 16f)))
    // The preview is skipped when it is blank or equal to the title, and it is cut to 120
    // characters.
    if (session.preview.isNotBlank() && session.preview != session.displayTitle) {
        body.addView(Ui.caption(this, session.preview.take(120)).apply { maxLines = 2 }, lp(4))
    }
    // A blank provider or model is left out; when both are blank the value is empty, which meta
    // shows as a dash.
    body.addView(meta("模型", listOf(session.provider, session.model).filter { it.isNotBlank() }.joinToString(" / ")), lp(4))
    // The message count is shown only when it is positive.
    val count = if (session.messageCount > 0) " · ${session.messageCount} 条消息" else ""
    body.addView(meta("最近", chatTime(session.lastActive) + count))
    val actions = Ui.h(this)
    val open = Ui.button(this, "打开", true)
    val rename = Ui.button(this, "重命名")
    val delete = Ui.button(this, "删除")
    addWeightedButton(actions, open)
    addWeightedButton(actions, rename)
    addWeightedButton(actions, delete)
    body.addView(actions, lp(10))
    open.setOnClickListener { openConversation(session) }
    rename.setOnClickListener { showRenameConversation(session) }
    delete.setOnClickListener { confirmDeleteConversation(session) }
    // A tap anywhere on the card also opens the conversation.
    return Ui.card(this, body).apply { setOnClickListener { openConversation(session) } }
}

private fun MainActivity.showRenameConversation(session: HermesChatSession) {
    val input = Ui.input(this, "会话标题")
    input.setText(session.displayTitle)
    val actions = Ui.h(this)
    val save = Ui.button(this, "保存", true)
    val cancel = Ui.button(this, "取消")
    addWeightedButton(actions, save)
    addWeightedButton(actions, cancel)
    // The sheet is shown first; the button listeners set below close over the dialog it returns.
    val dialog = showBottomSheet("重命名会话", session.displayTitle) { _, body ->
        body.addView(input)
        body.addView(actions, lp(14))
    }
    cancel.setOnClickListener { dialog.dismiss() }
    save.setOnClickListener {
        val title = input.text.toString().trim()
        // A blank title is refused and the sheet stays open.
        if (title.isBlank()) {
            toast("标题不能为空")
            return@setOnClickListener
        }
        setButtonBusy(save, true, "保存中")
        // Save stays busy until the call returns; success closes the sheet and redraws the list
        // through refresh.
        run("重命名会话", { api.renameSession(store.auth, session.id, title) }, { error ->
            setButtonBusy(save, false, "保存")
            toast("重命名失败：" + error.message)
        }) {
            dialog.dismiss()
            toast("已重命名")
            refresh()
        }
    }
}

private fun MainActivity.confirmDeleteConversation(session: HermesChatSession) {
    // The callback receives the sheet's confirm button and marks it busy; on failure the button
    // gets its label back and the sheet stays open.
    more.showConfirmSheet("删除会话", session.displayTitle, "删除后这段对话和它的消息都无法恢复。", "确认删除") { dialog, confirm ->
        setButtonBusy(confirm, true, "删除中")
        run("删除会话", { api.deleteSession(store.auth, session.id) }, { error ->
            setButtonBusy(confirm, false, "确认删除")
            toast("删除失败：" + error.message)
        }) {
            dialog.dismiss()
            toast("已删除")
            refresh()
        }
    }
}

/** A saved conversation, or a new one (null) under an id made here; the server keeps it from its first run. */
private fun MainActivity.openConversation(session: HermesChatSession?) {
    val sessionId = session?.id ?: UUID.randomUUID().toString()
    // With scroll off, the page handles its own scrolling; back returns to the chat tab.
    showPage(session?.displayTitle ?: "新对话", back = { showTab("chat") }, scroll = false) { root ->
        renderConversation(root, sessionId, session?.displayTitle ?: "")
    }
}

private fun MainActivity.renderConversation(root: LinearLayout, sessionId: String, title: String) {
    // Each draw of the page makes new cells, so a refresh starts with an empty reply and running
    // false.
    val session = Ref.ObjectRef<String>().also { it.element = sessionId }
    val messages = Ref.ObjectRef<MutableList<HermesChatMessage>>().also { it.element = mutableListOf() }
    val reply = Ref.ObjectRef<StringBuilder>().also { it.element = StringBuilder() }
    val pending = Ref.ObjectRef<View?>()
    val running = Ref.BooleanRef()

    val titleLine = meta("标题", title.ifBlank { "新会话，发送后自动命名" })
    val modelLine = meta("模型", chatModelLabel(store.getSelectedModelId()))
    val status = Ui.caption(this, "连接中...")
    val actions = Ui.h(this)
    val abort = Ui.button(this, "中止")
    val model = Ui.button(this, "切换模型")
    addWeightedButton(actions, abort)
    addWeightedButton(actions, model)
    val container = Ui.v(this, 0)
    val scroll = ScrollView(this).apply { addView(container) }
    val input = Ui.input(this, "输入消息")
    input.imeOptions = EditorInfo.IME_ACTION_SEND
    val send = Ui.button(this, "发送", true)
    val inputRow = Ui.h(this)
    inputRow.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    inputRow.addView(send, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.setMargins(dp(8), 0, 0, 0) })
    root.addView(titleLine)
    root.addView(modelLine)
    root.addView(status, lp(4))
    root.addView(actions, lp(8))
    // Height 0 with weight 1 lets the message scroll fill whatever the fixed rows above and the
    // input row leave.
    root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).also { it.setMargins(0, dp(8), 0, dp(8)) })
    root.addView(inputRow)
    container.addView(Ui.caption(this, "加载中..."))

    // The keyboard's send action and the send button share this one listener, so both go through
    // the same checks.
    val listener = MainActivityInputEditorActionListener(reply, this, input, running, messages, container, scroll, session, pending, status)
    input.setOnEditorActionListener(listener)
    send.setOnClickListener { listener.onEditorAction(input, EditorInfo.IME_ACTION_SEND, null) }
    abort.setOnClickListener {
        // running is set by sendChatInput and by run.started, and cleared by endRun; abort is
        // refused while it is false.
        if (!running.element) {
            toast("当前没有正在运行的回复")
            return@setOnClickListener
        }
        status.text = "正在中止..."
        // The abort targets the sessionId captured when the page was drawn, which is also the
        // value the session cell starts with.
        chat.abort(sessionId)
    }
    // Unlike the chooser on the list page, this updates only the model line and does not redraw,
    // so the conversation and any stream in progress stay on screen; the new model applies from
    // the next send.
    model.setOnClickListener {
        showModelChooser(true, store.getSelectedModelId()) { picked ->
            store.setSelectedModelId(picked.id)
            modelLine.text = meta("模型", chatModelLabel(picked.id)).text
            toast("已选择 " + picked.label)
        }
    }

    /** The reply so far becomes a message of the conversation; the run is over. */
    fun endRun(payload: JSONObject, words: String) {
        // Example: deltas "He" and "llo" leave "Hello" in reply; run.completed with message_id m1
        // adds message m1 with that text, clears the buffer and forgets the streaming bubble,
        // which stays on screen as the final bubble.
        running.element = false
        val text = reply.element.toString()
        // An empty reply, such as an abort before any delta arrived, adds no message.
        if (text.isNotBlank()) {
            // A missing message_id gets a local id with the reply- prefix.
            val id = payload.optString("message_id").ifBlank { "reply-" + UUID.randomUUID() }
            messages.element.add(HermesChatMessage(id, sessionId, "assistant", text, System.currentTimeMillis() / 1000))
        }
        reply.element.setLength(0)
        pending.element = null
        status.text = words
    }

    // setHandlers replaces the handlers of the one shared client, so only the newest conversation
    // page receives events; a blank status text shows as connected.
    chat.setHandlers({ text -> status.text = text.ifBlank { "已连接" } }) { name, payload ->
        val id = payload.optString("session_id")
        // Events that name another session are ignored; events with no session id are still
        // handled.
        if (id.isNotBlank() && id != sessionId) return@setHandlers
        when (name) {
            "run.started" -> {
                running.element = true
                status.text = "运行中" + payload.optString("model").let { if (it.isBlank()) "" else "（$it）" }
            }
            "message.delta" -> {
                // Each delta redraws the whole reply so far: the previous streaming bubble is
                // removed, a new bubble with the full text is added, and the view scrolls to the
                // end.
                val delta = payload.optString("delta")
                if (delta.isNotEmpty()) {
                    reply.element.append(delta)
                    pending.element?.let(container::removeView)
                    val view = messageView(HermesChatMessage("streaming", sessionId, "assistant", reply.element.toString(), System.currentTimeMillis() / 1000))
                    container.addView(view)
                    pending.element = view
                    scrollChatToEnd(scroll, container)
                }
            }
            "run.completed" -> endRun(payload, "回复完成")
            "run.failed" -> {
                // A missing error text falls back to a fixed message, and the failure shows in
                // both the status line and a toast.
                val error = payload.optString("error").ifBlank { "未知错误" }
                endRun(payload, "运行失败：$error")
                toast("运行失败：$error")
            }
            "abort.started" -> status.text = "正在中止..."
            "abort.completed" -> endRun(payload, "已中止")
            "session.title.updated" -> payload.optString("title").takeIf { it.isNotBlank() }?.let {
                // A blank title is ignored; the line is rebuilt through meta and only its text is
                // copied across.
                titleLine.text = meta("标题", it).text
            }
            "approval.requested" -> showApprovalSheet(
                payload,
                MainActivityTextResultHandler(this, payload, reply, running, container, scroll, messages, session, pending),
            )
            "approval.resolved" -> status.text = "已回复批准：" + approvalLabel(payload.optString("choice"))
            "clarify.requested" -> showClarifySheet(
                payload,
                MainActivityTextResultHandler(this, payload, reply, running, container, scroll, messages, session, pending),
            )
            "clarify.resolved" -> status.text = "已回答澄清问题"
        }
    }
    // The connection opens before the history load starts.
    chat.connect(store.auth)
    run("加载消息", { api.fetchConversationMessages(store.auth, sessionId) }, { error ->
        container.removeAllViews()
        container.addView(emptyCard("消息加载失败", (error.message ?: "").take(180)))
    }) { loaded ->
        messages.element = loaded.toMutableList()
        container.removeAllViews()
        if (loaded.isEmpty()) {
            // The empty card is tagged, so sendChatInput can find it and remove it when the first
            // message is sent.
            container.addView(emptyCard("暂无消息", "输入内容后按发送开始对话。").apply { tag = CHAT_EMPTY })
        } else {
            loaded.forEach { container.addView(messageView(it)) }
        }
        scrollChatToEnd(scroll, container)
        // resume runs only after the history is drawn, so streamed bubbles land below the loaded
        // messages.
        chat.resume(sessionId)
    }
}

/** The input's send action: an empty message is refused in words, otherwise it is sent as a run. */
fun MainActivity.Companion.onInputEditorAction(
    replyHolder: Ref.ObjectRef<*>,
    activity: MainActivity,
    inputView: TextView,
    running: Ref.BooleanRef,
    messagesHolder: Ref.ObjectRef<*>,
    messageContainer: LinearLayout,
    scrollView: ScrollView,
    sessionHolder: Ref.ObjectRef<*>,
    pendingHolder: Ref.ObjectRef<*>,
    statusView: TextView,
    view: TextView?,
    actionId: Int,
    event: KeyEvent?,
): Boolean {
    // A hardware Enter key counts only on key-down, so the up event of the same press does not
    // send twice.
    val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
    // Returning false leaves other actions and keys to the default handling.
    if (actionId != EditorInfo.IME_ACTION_SEND && !enter) return false
    val text = inputView.text.toString().trim()
    // Blank input is consumed with a toast, so the keyboard does nothing further with it.
    if (text.isBlank()) {
        activity.toast("消息不能为空，请先输入内容")
        return true
    }
    // The input is cleared and the status set only when the send went through; a send refused
    // while a run is going on keeps the typed text.
    if (activity.sendChatInput(text, sessionHolder, messagesHolder, replyHolder, pendingHolder, running, messageContainer, scrollView)) {
        inputView.text = ""
        statusView.text = "发送中..."
    }
    return true
}

/**
 * The answer to an approval or clarify request. An approval is answered with the chosen choice
 * (none given: deny); a clarify answer is sent on as the next run's input.
 */
fun MainActivity.Companion.handleTextResult(
    activity: MainActivity,
    request: JSONObject,
    replyHolder: Ref.ObjectRef<*>,
    running: Ref.BooleanRef,
    container: LinearLayout,
    scrollView: ScrollView,
    messagesHolder: Ref.ObjectRef<*>,
    sessionHolder: Ref.ObjectRef<*>,
    pendingHolder: Ref.ObjectRef<*>,
    value: String?,
) {
    // The session cell must hold a String; it is cast without a check.
    val sessionId = sessionHolder.element as String
    val answer = value?.trim().orEmpty()
    val approvalId = request.optString("approval_id")
    // A request with an approval_id is treated as an approval; any other request is treated as a
    // clarify question.
    if (approvalId.isNotBlank()) {
        // A null or blank answer becomes deny, so dismissing the approval sheet without a choice
        // answers deny.
        val choice = answer.ifBlank { "deny" }
        activity.chat.approvalRespond(sessionId, approvalId, choice)
        activity.toast("已回复：" + approvalLabel(choice))
        return
    }
    // An unanswered clarify question only shows a toast; nothing is sent to the server.
    if (answer.isBlank()) {
        activity.toast("没有回答澄清问题，可直接在输入框里回复")
        return
    }
    // A clarify answer takes the same send path, so it is refused while a run is still marked
    // running.
    activity.sendChatInput(answer, sessionHolder, messagesHolder, replyHolder, pendingHolder, running, container, scrollView)
}

/** Adds the user's message and starts a run with the chosen model; refused while a run goes on. */
@Suppress("UNCHECKED_CAST")
private fun MainActivity.sendChatInput(
    text: String,
    sessionHolder: Ref.ObjectRef<*>,
    messagesHolder: Ref.ObjectRef<*>,
    replyHolder: Ref.ObjectRef<*>,
    pendingHolder: Ref.ObjectRef<*>,
    running: Ref.BooleanRef,
    container: LinearLayout,
    scroll: ScrollView,
): Boolean {
    // Refused while a run is marked running; the caller keeps the input text when this returns
    // false.
    if (running.element) {
        toast("正在回复中，请稍候或先中止")
        return false
    }
    val sessionId = sessionHolder.element as String
    // A local id with the local- prefix, and the time in seconds.
    val message = HermesChatMessage("local-" + UUID.randomUUID(), sessionId, "user", text, System.currentTimeMillis() / 1000)
    (messagesHolder.element as MutableList<HermesChatMessage>).add(message)
    // Removes the tagged empty card, if present, before the first bubble is added.
    container.findViewWithTag<View>(CHAT_EMPTY)?.let(container::removeView)
    container.addView(messageView(message))
    scrollChatToEnd(scroll, container)
    (replyHolder.element as StringBuilder).setLength(0)
    (pendingHolder as Ref.ObjectRef<View?>).element = null
    // running is set before the server confirms, so a second send is refused at once.
    running.element = true
    // The saved choice is a composite id ("provider::model", or a bare model); blank is the server default.
    val selected = store.getSelectedModelId()
    // Example: p::m sends model m and provider p; an id without :: sends the whole id as the model
    // and a blank provider; a blank choice sends both blank.
    chat.run(sessionId, text, selected.substringAfter("::"), selected.substringBefore("::", ""))
    return true
}

private fun MainActivity.showApprovalSheet(payload: JSONObject, handler: MainActivityTextResultHandler) {
    // answered stops the dismiss listener from sending a second answer after a button has already
    // sent one.
    var answered = false
    // When the payload has no choices, once and deny are offered.
    val choices = chatChoices(payload).ifEmpty { listOf("once", "deny") }
    val dialog = showBottomSheet("需要批准", payload.optString("description")) { dialog, body ->
        body.addView(meta("命令", payload.optString("command")))
        choices.forEach { choice ->
            val button = Ui.button(this, approvalLabel(choice), choice != "deny")
            button.setOnClickListener {
                answered = true
                // The flag is set before dismiss because dismissing triggers the dismiss listener,
                // which would otherwise also send null.
                dialog.dismiss()
                handler(choice)
            }
            body.addView(button, lp(8))
        }
    }
    // Closing the sheet without a choice denies the request, so the run does not wait forever.
    dialog.setOnDismissListener { if (!answered) handler(null) }
}

private fun MainActivity.showClarifySheet(payload: JSONObject, handler: MainActivityTextResultHandler) {
    var answered = false
    val dialog = showBottomSheet("需要澄清", payload.optString("question")) { dialog, body ->
        chatChoices(payload).forEach { choice ->
            val button = Ui.button(this, choice, true)
            button.setOnClickListener {
                answered = true
                dialog.dismiss()
                handler(choice)
            }
            body.addView(button, lp(8))
        }
        val input = Ui.input(this, "输入你的回答")
        val answer = Ui.button(this, "回答")
        body.addView(input, lp(12))
        body.addView(answer, lp(8))
        answer.setOnClickListener {
            val text = input.text.toString().trim()
            // A blank typed answer is refused and the sheet stays open.
            if (text.isBlank()) {
                toast("请输入回答")
                return@setOnClickListener
            }
            answered = true
            dialog.dismiss()
            handler(text)
        }
    }
    // A sheet dismissed without an answer passes null, which for a clarify question only shows a
    // toast.
    dialog.setOnDismissListener { if (!answered) handler(null) }
}

/** Loads the models and lets one be picked; allowServerDefault adds the blank-id server default. */
private fun MainActivity.showModelChooser(allowServerDefault: Boolean, currentId: String, onPicked: (HermesModel) -> Unit) {
    // The models are loaded each time the chooser opens; on failure only a toast is shown.
    run("加载模型", { api.fetchModels(store.auth) }, { error -> toast("模型加载失败：" + error.message) }) { models ->
        val listRef = Ref.ObjectRef<LinearLayout>()
        val dialogRef = Ref.ObjectRef<AlertDialog>()
        val search = Ui.input(this, "搜索模型")
        search.addTextChangedListener(ModelChooserSearchWatcher(listRef, allowServerDefault, currentId, this, models, dialogRef, onPicked))
        dialogRef.element = showBottomSheet("选择对话模型", "${models.size} 个可用模型") { _, body ->
            val list = Ui.v(this, 0)
            listRef.element = list
            body.addView(search)
            body.addView(list, lp(8))
            // The first draw uses a blank query, so every model is listed.
            MainActivity.renderModelChooser(listRef, allowServerDefault, currentId, this, models, dialogRef, onPicked, "")
        }
    }
}

/** Draws the chooser's rows for the query, grouped by provider; a tap closes it and picks. */
fun MainActivity.Companion.renderModelChooser(
    list: Ref.ObjectRef<LinearLayout>,
    allowServerDefault: Boolean,
    currentId: String,
    activity: MainActivity,
    models: List<HermesModel>,
    dialogRef: Ref.ObjectRef<AlertDialog>,
    onPicked: (HermesModel) -> Unit,
    query: String,
) {
    val box = list.element ?: return
    box.removeAllViews()
    // Closes the sheet before handing the model on.
    val pick = { model: HermesModel ->
        dialogRef.element?.dismiss()
        onPicked(model)
    }
    val serverDefault = "服务器默认"
    // The default row shows for a blank query, or for a query found in its label (case-sensitive)
    // or in default (any case); the query def keeps it.
    if (allowServerDefault && (query.isBlank() || serverDefault.contains(query) || "default".contains(query, true))) {
        // The id is blank, so picking it stores blank, which sendChatInput sends with no model and
        // no provider.
        val model = HermesModel("", "", "", serverDefault)
        // The default row is marked current when the current id is blank.
        box.addView(activity.modelRow(model, "使用服务端配置的默认模型", currentId.isBlank()) { pick(model) })
    }
    // Models are filtered by label or id in any case, then grouped by provider in the order
    // providers first appear; a blank provider is listed under 其他.
    models
        .filter { query.isBlank() || it.label.contains(query, true) || it.id.contains(query, true) }
        .groupBy { it.provider }
        .forEach { (provider, group) ->
            box.addView(Ui.sectionTitle(activity, provider.ifBlank { "其他" }))
            // A model with contextTokens 128000 and preview set gets 上下文 128000 · 预览; one with
            // neither gets no caption.
            group.forEach { model ->
                val details = listOfNotNull(
                    if (model.contextTokens > 0) "上下文 ${model.contextTokens}" else null,
                    if (model.preview) "预览" else null,
                ).joinToString(" · ")
                box.addView(activity.modelRow(model, details, model.id == currentId) { pick(model) })
            }
        }
    // When nothing matched and no default row was drawn, a caption takes the place of the list.
    if (box.childCount == 0) box.addView(Ui.caption(activity, "没有匹配“$query”的模型"))
}

private fun MainActivity.modelRow(model: HermesModel, details: String, current: Boolean, onClick: () -> Unit): View {
    val body = Ui.v(this, 0)
    val top = Ui.h(this)
    top.addView(bold(Ui.body(this, model.label, Ui.TEXT, 15f)), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    // The current model gets a highlighted 当前 tag at the end of its top line.
    if (current) top.addView(bold(Ui.body(this, "当前", Ui.ACCENT, 13f)))
    body.addView(top)
    if (details.isNotBlank()) body.addView(Ui.caption(this, details))
    return Ui.card(this, body).apply { setOnClickListener { onClick() } }
}

/**
 * The tag that marks the empty-conversation card.
 */
private const val CHAT_EMPTY = "chat-empty"

private fun scrollChatToEnd(scroll: ScrollView, container: LinearLayout) {
    // Posted so the scroll runs after layout, when the container's height already includes the
    // bubble just added.
    scroll.post { scroll.scrollTo(0, container.height) }
}

/**
 * The id p::m shows as p / m.
 */
private fun chatModelLabel(id: String): String = if (id.isBlank()) "服务器默认" else id.replace("::", " / ")

private fun chatChoices(payload: JSONObject): List<String> {
    // Missing choices give an empty list, and blank entries are dropped.
    val array = payload.optJSONArray("choices") ?: return emptyList()
    return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
}

/**
 * Unknown choices are shown as they were sent.
 */
private fun approvalLabel(choice: String): String = when (choice) {
    "once" -> "允许一次"
    "session" -> "本会话允许"
    "always" -> "始终允许"
    "deny" -> "拒绝"
    else -> choice
}

/** Seconds or milliseconds since the epoch as month-day and time; zero shows a dash. */
private fun chatTime(value: Long): String {
    // Zero and negative values show a dash.
    if (value <= 0) return "—"
    // Values above 10 billion are taken as milliseconds and others as seconds: 1700000000 becomes
    // 1700000000000 ms, while 1700000000000 is kept as it is.
    val millis = if (value > 10_000_000_000L) value else value * 1000
    return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
}
