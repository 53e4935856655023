/*
 * Builds the history screen: a search box over a list of Hermes CLI history sessions, each drawn
 * as a card with view, import, copy-ID and delete actions. Sessions are fetched once through
 * runner.run and kept in a local variable that a text watcher reads, so typing filters locally
 * without fetching again. Viewing and deleting open bottom-sheet dialogs built by showBottomSheet;
 * a successful import or delete calls the refresh callback. The rest are small helpers for layout
 * params, dp conversion, tinted backgrounds and timestamps.
 */
package com.dorverel.hermesandroid

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Renders history into a caller-supplied layout; the lambdas let the caller decide how to refresh,
 * show toasts, copy to the clipboard and draw a single chat message.
 */
class HubHistoryRenderer(
    private val activity: Activity,
    private val api: HermesApi,
    private val store: HermesStore,
    private val runner: HubMorePagesRenderer.Runner,
    private val refresh: () -> Unit,
    private val toast: (String) -> Unit,
    private val copyText: (String) -> Unit,
    private val messageView: (HermesChatMessage) -> View
) {
    fun renderHistory(root: LinearLayout) {
        val list = Ui.v(activity, 0)
        val search = Ui.input(activity, "搜索历史会话")
        root.addView(Ui.caption(activity, "查看 Hermes CLI 历史会话，可导入 Web UI 或复制 Session ID。"))
        root.addView(search, lp(10))
        root.addView(list, lp(8))
        list.addView(Ui.caption(activity, "加载中..."))

        // Starts empty and is captured by the watcher, so typing before loading finishes filters
        // an empty list: renderSessions clears the "加载中..." caption and shows the empty card.
        var sessions: List<HermesHistorySession> = emptyList()
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // A null CharSequence becomes an empty, trimmed query, which renderSessions treats as
            // "show everything".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderSessions(list, sessions, s?.toString().orEmpty().trim())
            override fun afterTextChanged(s: Editable?) = Unit
        })

        // The third argument handles failure by replacing the list with an error card; the
        // exception message is cut to 180 characters, with a fallback text when it has none.
        runner.run("加载历史", { api.fetchHermesHistorySessions(store.auth) }, {
            list.removeAllViews()
            list.addView(emptyCard("history", "历史加载失败", it.message?.take(180) ?: "当前服务端没有返回历史会话"))
        }) {
            // Stores the result before rendering so later keystrokes filter it, and reads the
            // current search text so a query typed during loading still applies.
            sessions = it
            renderSessions(list, sessions, search.text.toString().trim())
        }
    }

    private fun renderSessions(list: LinearLayout, sessions: List<HermesHistorySession>, query: String) {
        list.removeAllViews()
        // Case-insensitive substring match on title, preview or id; a blank query keeps every
        // session.
        val filtered = sessions.filter {
            query.isBlank() ||
                it.displayTitle.contains(query, true) ||
                it.preview.contains(query, true) ||
                it.id.contains(query, true)
        }
        // The summary gets both lists: total and imported counts come from all sessions, the
        // message total and "当前" from the filtered ones. With 10 sessions and 3 matches it shows
        // "10" with "当前 3".
        list.addView(historySummary(filtered, sessions), lp(4))
        if (filtered.isEmpty()) {
            list.addView(emptyCard("history", "暂无历史会话", "Hermes CLI 历史会话会显示在这里。"))
        } else {
            filtered.forEach { list.addView(historySessionCard(it)) }
        }
    }

    private fun historySummary(visible: List<HermesHistorySession>, all: List<HermesHistorySession>): View {
        val body = Ui.v(activity, 0)
        val row = Ui.h(activity)
        addWeightedMetric(row, "历史", all.size.toString(), "当前 ${visible.size}", Ui.ACCENT)
        val imported = all.count { it.webuiImported }
        addWeightedMetric(row, "已导入", imported.toString(), "", Ui.GREEN)
        val messages = visible.sumOf { it.messageCount }
        addWeightedMetric(row, "消息", messages.toString(), "", Ui.ORANGE)
        body.addView(row)
        return Ui.card(activity, body)
    }

    private fun historySessionCard(session: HermesHistorySession): View {
        val body = Ui.v(activity, 0)
        val top = Ui.h(activity)
        val texts = Ui.v(activity, 0)
        texts.addView(bold(Ui.body(activity, session.displayTitle, Ui.TEXT, 16f)))
        texts.addView(
            Ui.caption(
                activity,
                listOf(session.source.ifBlank { "cli" }, if (session.messageCount > 0) "${session.messageCount} 条消息" else "")
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
            )
        )
        // Zero width with weight 1 lets the text column take the remaining row width, leaving the
        // chip at its natural size.
        top.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (session.webuiImported) top.addView(contextChip("已导入", Ui.ACCENT))
        body.addView(top)
        if (session.preview.isNotBlank()) {
            // Preview is limited to 180 characters and at most three lines.
            body.addView(Ui.caption(activity, session.preview.take(180)).apply { maxLines = 3 }, lp(6))
        }
        // Blank parts are dropped, so provider "" and model "m" give "m", and both blank skip the
        // row.
        val model = listOf(session.provider, session.model).filter { it.isNotBlank() }.joinToString(" / ")
        if (model.isNotBlank()) body.addView(meta("模型", model), lp(4))
        // Only positive start times are shown; formatTimestamp decides between seconds and
        // milliseconds.
        if (session.startedAt > 0) body.addView(meta("开始", formatTimestamp(session.startedAt)), lp(2))

        val actions = Ui.h(activity)
        val view = Ui.button(activity, "查看", true)
        val import = Ui.button(activity, if (session.webuiImported) "已导入" else "导入")
        val copy = Ui.button(activity, "复制ID")
        val delete = Ui.button(activity, "删除")
        addWeightedButton(actions, view, true)
        addWeightedButton(actions, import)
        addWeightedButton(actions, copy)
        addWeightedButton(actions, delete)
        body.addView(actions, lp(10))

        view.setOnClickListener { showHistoryDetail(session) }
        import.isEnabled = !session.webuiImported
        import.alpha = if (session.webuiImported) 0.42f else 1f
        import.setOnClickListener {
            // The success handler receives a Boolean; the toast reports it and refresh runs
            // whether it was true or false.
            runner.run("导入历史", { api.importHermesHistorySession(store.auth, session) }) {
                toast(if (it) "已导入 Web UI" else "导入失败")
                refresh()
            }
        }
        copy.setOnClickListener { copyText(session.id) }
        delete.setOnClickListener {
            // The confirm handler gets the dialog and its confirm button so it can mark the button
            // busy and close the sheet only after the delete succeeds.
            showConfirmSheet(
                title = "删除历史会话",
                subtitle = session.displayTitle,
                message = "删除后将无法从历史记录再次导入这条会话。",
                confirmLabel = "删除"
            ) { dialog, confirmButton ->
                setButtonBusy(confirmButton, true, "删除中")
                // On failure the button is restored and the sheet stays open so the user can
                // retry; the toast falls back to the exception class name when there is no
                // message.
                runner.run("删除会话", { api.deleteSession(store.auth, session.id) }, {
                    setButtonBusy(confirmButton, false, "删除")
                    toast("删除失败：${it.message ?: it.javaClass.simpleName}")
                }) {
                    dialog.dismiss()
                    toast("已删除")
                    refresh()
                }
            }
        }
        // Tapping anywhere on the card opens the same detail sheet as the "查看" button.
        return Ui.card(activity, body).apply { setOnClickListener { showHistoryDetail(session) } }
    }

    private fun showHistoryDetail(session: HermesHistorySession) {
        // The result is destructured into the session detail and its message list.
        runner.run("加载历史详情", { api.fetchHermesHistoryDetail(store.auth, session) }) { (detail, messages) ->
            val body = Ui.v(activity, 8)
            body.addView(bold(Ui.body(activity, detail.displayTitle, Ui.TEXT, 18f)))
            body.addView(Ui.caption(activity, detail.id))
            if (messages.isEmpty()) {
                body.addView(emptyCard("chat", "暂无消息", "这个历史会话没有可显示消息。"))
            } else {
                messages.forEach { body.addView(messageView(it)) }
            }
            val actions = Ui.h(activity)
            val import = Ui.button(activity, if (detail.webuiImported) "已导入" else "导入", !detail.webuiImported)
            val copy = Ui.button(activity, "复制ID")
            addWeightedButton(actions, import, true)
            addWeightedButton(actions, copy)
            body.addView(actions, lp(10))

            // lateinit because the import handler needs the dialog that is only created at the end
            // of this block; the handler can only be clicked once the sheet is shown, after
            // dialogRef is assigned.
            lateinit var dialogRef: AlertDialog
            import.isEnabled = !detail.webuiImported
            import.alpha = if (detail.webuiImported) 0.42f else 1f
            import.setOnClickListener {
                runner.run("导入历史", { api.importHermesHistorySession(store.auth, detail) }) {
                    toast(if (it) "已导入 Web UI" else "导入失败")
                    dialogRef.dismiss()
                    refresh()
                }
            }
            copy.setOnClickListener { copyText(detail.id) }
            // The body is built before the sheet and only attached inside the builder; its scroll
            // area is fixed to sheetTallHeight.
            dialogRef = showBottomSheet("历史详情", detail.displayTitle, bodyHeight = sheetTallHeight()) { _, sheetBody -> sheetBody.addView(body) }
        }
    }

    /**
     * Disables and dims the button while busy; the label is always replaced, so callers pass the
     * text to show in either state.
     */
    private fun setButtonBusy(button: Button, busy: Boolean, label: String) {
        button.text = label
        button.isEnabled = !busy
        button.alpha = if (busy) 0.58f else 1f
    }

    /**
     * 62% of the screen height in pixels, truncated; a 2000 px display gives 1240.
     */
    private fun sheetTallHeight(): Int = (activity.resources.displayMetrics.heightPixels * 0.62f).toInt()

    /**
     * Builds a bottom-anchored dialog: rounded panel with a drag handle, a title row with a close
     * button, and a scrolling body that the builder fills.
     */
    private fun showBottomSheet(
        title: String,
        subtitle: String = "",
        bodyHeight: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
        builder: (AlertDialog, LinearLayout) -> Unit
    ): AlertDialog {
        // Created first so the close button and the builder can capture and dismiss it before it
        // is shown.
        val dialog = AlertDialog.Builder(activity).create()
        val shell = FrameLayout(activity).apply { setPadding(dp(10), 0, dp(10), dp(10)) }
        val panel = Ui.v(activity, 0).apply {
            background = Ui.rounded(Ui.CARD, dp(28), Ui.BORDER)
            setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        val handle = View(activity).apply {
            background = Ui.rounded(Ui.BORDER, dp(99))
            alpha = 0.9f
        }
        panel.addView(handle, LinearLayout.LayoutParams(dp(42), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        val header = Ui.h(activity).apply { setPadding(0, dp(12), 0, 0) }
        val titleBox = Ui.v(activity, 0)
        titleBox.addView(bold(Ui.body(activity, title, Ui.TEXT, 18f)))
        if (subtitle.isNotBlank()) titleBox.addView(Ui.caption(activity, subtitle), lp(4))
        header.addView(titleBox, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(Ui.button(activity, "关闭").apply { setOnClickListener { dialog.dismiss() } })
        panel.addView(header)
        val scroll = ScrollView(activity).apply {
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        val body = Ui.v(activity, 0)
        scroll.addView(body)
        panel.addView(
            scroll,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bodyHeight).apply {
                setMargins(0, dp(12), 0, 0)
            }
        )
        // The builder fills the body before the view is set and shown, so the content is in place
        // when the dialog appears.
        builder(dialog, body)
        shell.addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        dialog.setView(shell)
        dialog.show()
        // Runs after show(); clears the window background so only the rounded panel shows, and
        // pins the full-width window to the bottom of the screen.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        return dialog
    }

    private fun showConfirmSheet(
        title: String,
        subtitle: String = "",
        message: String,
        confirmLabel: String,
        onConfirm: (AlertDialog, Button) -> Unit
    ) {
        // Uses the default WRAP_CONTENT body height, so the confirmation sheet is only as tall as
        // its message and buttons.
        showBottomSheet(title, subtitle) { dialog, body ->
            body.addView(Ui.caption(activity, message))
            val actions = Ui.h(activity)
            val confirm = Ui.button(activity, confirmLabel)
            val cancel = Ui.button(activity, "取消")
            addWeightedButton(actions, confirm, true)
            addWeightedButton(actions, cancel)
            body.addView(actions, lp(14))
            cancel.setOnClickListener { dialog.dismiss() }
            confirm.setOnClickListener { onConfirm(dialog, confirm) }
        }
    }

    /**
     * The icon argument is displayed as plain caption text above the title.
     */
    private fun emptyCard(icon: String, title: String, subtitle: String): View {
        val body = Ui.v(activity, 0)
        body.addView(Ui.caption(activity, icon))
        body.addView(bold(Ui.body(activity, title, Ui.TEXT, 17f)))
        body.addView(Ui.caption(activity, subtitle))
        return Ui.card(activity, body)
    }

    /**
     * A blank value is shown as an em dash.
     */
    private fun meta(label: String, value: String): TextView = Ui.caption(activity, "$label  ${value.ifBlank { "—" }}")

    private fun contextChip(text: String, color: Int): TextView {
        return Ui.caption(activity, text).apply {
            setTextColor(color)
            typeface = Typeface.DEFAULT_BOLD
            background = Ui.rounded(withAlpha(color, 0.10f), dp(10))
            setPadding(dp(8), dp(5), dp(8), dp(5))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, dp(6), 0)
            }
        }
    }

    /**
     * Buttons share the row equally by weight; every button except the first gets a 6dp left gap.
     */
    private fun addWeightedButton(layout: LinearLayout, button: Button, isFirst: Boolean = false) {
        layout.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            if (!isFirst) setMargins(dp(6), 0, 0, 0)
        })
    }

    private fun addWeightedMetric(layout: LinearLayout, title: String, value: String, subtitle: String, color: Int) {
        val item = Ui.v(activity, 0).apply {
            background = Ui.rounded(withAlpha(color, 0.10f), dp(10))
            setPadding(dp(10), dp(8), dp(10), dp(8))
        }
        item.addView(Ui.caption(activity, title))
        item.addView(bold(Ui.body(activity, value, color, 18f)))
        if (subtitle.isNotBlank()) item.addView(Ui.caption(activity, subtitle).apply { maxLines = 1 })
        layout.addView(item, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            // childCount is read before this item is added, so the first metric has no left margin
            // and each later one gets 8dp.
            if (layout.childCount > 0) setMargins(dp(8), 0, 0, 0)
        })
    }

    /**
     * Full-width, wrap-height params; the top margin is given in dp and converted.
     */
    private fun lp(top: Int = 0): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        setMargins(0, dp(top), 0, 0)
    }

    /**
     * A start time of 1.7e9 is read as seconds and multiplied by 1000, while 1.7e12 is already
     * above 1e10 and used as milliseconds.
     */
    private fun formatTimestamp(value: Double): String {
        if (value <= 0) return "—"
        // Values above 1e10 are taken as milliseconds, smaller ones as seconds.
        val millis = if (value > 10_000_000_000.0) value.toLong() else (value * 1000).toLong()
        // Shows the date and time, in the default locale and time zone.
        return SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
    }

    /**
     * Multiplies by the display density and truncates; at density 2.75, dp(10) is 27 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private fun withAlpha(color: Int, alpha: Float): Int {
        // 0.10f becomes 25.5 and rounds to 26; the result replaces the alpha byte while keeping
        // the RGB bits.
        val a = (alpha.coerceIn(0f, 1f) * 255).roundToInt()
        return (color and 0x00FFFFFF) or (a shl 24)
    }

    /**
     * Changes the view in place and returns the same instance so it can be added inline.
     */
    private fun bold(view: TextView): TextView = view.apply { typeface = Typeface.DEFAULT_BOLD }
}
