package com.dorverel.hermesandroid

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

// The kanban and logs pages. The chosen board, status filter and line count are page state in
// MainActivity (kanbanBoard, kanbanStatus, logLines), so a reload of the page keeps them.

/** The statuses a board's tasks move through, in column order, with their words. */
private val KANBAN_STATUSES = listOf("todo" to "待办", "in_progress" to "进行中", "blocked" to "阻塞", "done" to "已完成")

/** How many of a log file's last lines can be read. */
private val LOG_LINE_OPTIONS = listOf(100, 200, 500, 1000)

private fun kanbanStatusLabel(status: String): String = KANBAN_STATUSES.firstOrNull { it.first == status }?.second ?: status

/** The kanban page: board chips, status-filter chips, a new-task button, then the tasks by status. */
fun MainActivity.renderKanban(root: LinearLayout) {
    root.addView(Ui.caption(this, "选一个看板查看任务，可按状态筛选；点任务看详情，并移到其他状态。"))
    val boardRow = chipRow(root, 10)
    boardRow.addView(Ui.caption(this, "加载看板..."))
    val filterRow = chipRow(root, 8)
    (listOf("" to "全部") + KANBAN_STATUSES).forEach { (status, label) ->
        val chip = chip(label, status == kanbanStatus)
        chip.setOnClickListener {
            kanbanStatus = status
            FilterChipReloadAction(this).invoke()
        }
        filterRow.addView(chip)
    }
    val create = Ui.button(this, "新建任务", true)
    root.addView(create, lp(10))
    val columnContainer = Ui.v(this, 0)
    root.addView(columnContainer, lp(10))
    val cardContainer = Ui.v(this, 0)
    root.addView(cardContainer)
    // The board shown, its status columns, its tasks and the chip marked as chosen.
    val chosen = Ref.ObjectRef<HermesKanbanBoard?>()
    val columns = Ref.ObjectRef<List<String>>()
    columns.element = KANBAN_STATUSES.map { it.first }
    val cards = Ref.ObjectRef<List<HermesKanbanTask>>()
    cards.element = emptyList()
    val chosenChip = Ref.ObjectRef<View?>()
    create.setOnClickListener {
        val board = chosen.element
        if (board == null) toast("请先选择看板") else showCreateKanbanTask(board)
    }
    run("加载看板", { api.fetchKanbanBoards(store.auth) }, { error ->
        boardRow.removeAllViews()
        cardContainer.addView(emptyCard("看板加载失败", error.message ?: "看板加载失败"))
    }) { boards ->
        boardRow.removeAllViews()
        if (boards.isEmpty()) {
            cardContainer.addView(emptyCard("暂无看板", "服务端还没有看板。"))
        } else {
            val pick = boards.firstOrNull { it.slug == kanbanBoard } ?: boards.first()
            boards.forEach { board ->
                val chip = chip(board.label, false)
                val listener = MainActivityKanbanBoardClickListener(chosen, board, this, columns, columnContainer, cardContainer, cards, chosenChip)
                chip.setOnClickListener(listener)
                boardRow.addView(chip)
                if (board == pick) listener.onClick(chip)
            }
        }
    }
}

/** Reloads the kanban page, which reads the chosen board and filter from the page state. */
fun MainActivity.Companion.reloadKanban(activity: MainActivity) {
    activity.refresh()
}

/**
 * Picks a board: marks its chip (view) in place of the one chipHolder kept, keeps the board in
 * boardHolder and in the page state, then loads its tasks under the status filter. cardHolder
 * gets the tasks and columnHolder the board's statuses (the known ones and any the tasks bring);
 * the columns' counts go to columnContainer and the tasks by status to cardContainer. Tapping the
 * board already shown reloads the page, boards included.
 */
@Suppress("UNCHECKED_CAST")
fun MainActivity.Companion.onKanbanBoardClick(
    boardHolder: Ref.ObjectRef<*>,
    board: HermesKanbanBoard,
    activity: MainActivity,
    columnHolder: Ref.ObjectRef<*>,
    columnContainer: LinearLayout,
    cardContainer: LinearLayout,
    cardHolder: Ref.ObjectRef<*>,
    chipHolder: Ref.ObjectRef<*>,
    view: View?,
) {
    if (boardHolder.element == board) {
        BoardChipReloadAction(activity).invoke()
        return
    }
    (chipHolder.element as? TextView)?.let { activity.markChip(it, false) }
    (view as? TextView)?.let { activity.markChip(it, true) }
    (chipHolder as Ref.ObjectRef<Any?>).element = view
    (boardHolder as Ref.ObjectRef<Any?>).element = board
    activity.kanbanBoard = board.slug
    columnContainer.removeAllViews()
    cardContainer.removeAllViews()
    cardContainer.addView(Ui.caption(activity, "加载任务..."))
    activity.run("加载任务", { activity.api.fetchKanbanTasks(activity.store.auth, board.slug, activity.kanbanStatus) }, { error ->
        if (boardHolder.element == board) {
            cardContainer.removeAllViews()
            cardContainer.addView(activity.emptyCard("任务加载失败", error.message ?: "任务加载失败"))
        }
    }) { tasks ->
        // An answer for a board no longer chosen is dropped.
        if (boardHolder.element == board) {
            val statuses = (KANBAN_STATUSES.map { it.first } + tasks.map { it.status }).distinct()
            (cardHolder as Ref.ObjectRef<Any?>).element = tasks
            (columnHolder as Ref.ObjectRef<Any?>).element = statuses
            activity.showKanbanColumns(board, statuses, tasks, columnContainer, cardContainer)
        }
    }
}

/** The columns the filter lets through: their counts in a summary card, then each column's tasks. */
private fun MainActivity.showKanbanColumns(
    board: HermesKanbanBoard,
    statuses: List<String>,
    tasks: List<HermesKanbanTask>,
    columnContainer: LinearLayout,
    cardContainer: LinearLayout,
) {
    val shown = statuses.filter { kanbanStatus.isBlank() || it == kanbanStatus }
    columnContainer.removeAllViews()
    val summary = Ui.v(this, 0)
    summary.addView(bold(Ui.body(this, board.label, Ui.TEXT, 16f)))
    summary.addView(Ui.caption(this, shown.joinToString(" · ") { status -> "${kanbanStatusLabel(status)} ${tasks.count { it.status == status }}" }), lp(4))
    columnContainer.addView(Ui.card(this, summary))
    cardContainer.removeAllViews()
    if (tasks.isEmpty()) {
        cardContainer.addView(emptyCard("暂无任务", "点“新建任务”添加一个。"))
        return
    }
    shown.forEach { status ->
        val column = tasks.filter { it.status == status }
        cardContainer.addView(Ui.sectionTitle(this, "${kanbanStatusLabel(status)} · ${column.size}"))
        if (column.isEmpty()) cardContainer.addView(Ui.caption(this, "没有任务"))
        column.forEach { task ->
            val body = Ui.v(this, 0)
            body.addView(bold(Ui.body(this, task.title, Ui.TEXT, 15f)))
            val facts = listOfNotNull(
                task.assignee.ifBlank { null }?.let { "负责人 $it" },
                task.priority.ifBlank { null }?.let { "优先级 $it" },
            )
            body.addView(Ui.caption(this, facts.joinToString(" · ").ifBlank { task.id }), lp(4))
            val card = Ui.card(this, body)
            card.setOnClickListener { showKanbanTask(board, task, statuses) }
            cardContainer.addView(card)
        }
    }
}

/** A sheet for a new task on board, in the filtered status (todo when all are shown). */
private fun MainActivity.showCreateKanbanTask(board: HermesKanbanBoard) {
    val status = kanbanStatus.ifBlank { "todo" }
    showBottomSheet("新建任务", board.label) { dialog, body ->
        val title = Ui.input(this, "任务标题")
        body.addView(title)
        body.addView(meta("状态", kanbanStatusLabel(status)), lp(8))
        val error = Ui.caption(this, "")
        error.setTextColor(Ui.RED)
        body.addView(error, lp(6))
        val actions = Ui.h(this)
        val save = Ui.button(this, "创建", true)
        val cancel = Ui.button(this, "取消")
        addWeightedButton(actions, save)
        addWeightedButton(actions, cancel)
        body.addView(actions, lp(12))
        cancel.setOnClickListener { dialog.dismiss() }
        save.setOnClickListener {
            val text = title.text.toString().trim()
            if (text.isEmpty()) {
                error.text = "请输入任务标题"
                return@setOnClickListener
            }
            error.text = ""
            setButtonBusy(save, true, "创建中")
            run("创建任务", { api.createKanbanTask(store.auth, board.slug, text, status) }, { failure ->
                setButtonBusy(save, false, "创建")
                error.text = failure.message
            }) {
                dialog.dismiss()
                toast("已创建任务")
                KanbanTaskCreatedReloadAction(this).invoke()
            }
        }
    }
}

/** A task's detail read from the server, with a button for each other status of the board. */
private fun MainActivity.showKanbanTask(board: HermesKanbanBoard, task: HermesKanbanTask, statuses: List<String>) {
    showBottomSheet("任务详情", board.label) { dialog, body ->
        body.addView(Ui.caption(this, "加载中..."))
        run("加载任务详情", { api.fetchKanbanTaskDetail(store.auth, board.slug, task.id) }, { error ->
            body.removeAllViews()
            body.addView(emptyCard("任务详情加载失败", error.message ?: "任务详情加载失败"))
        }) { detail ->
            body.removeAllViews()
            body.addView(bold(Ui.body(this, detail.title, Ui.TEXT, 17f)))
            body.addView(meta("状态", kanbanStatusLabel(detail.status)), lp(6))
            body.addView(meta("负责人", detail.assignee))
            body.addView(meta("优先级", detail.priority))
            body.addView(meta("编号", detail.id))
            val text = Ui.body(this, detail.body.ifBlank { "没有描述" }, Ui.TEXT, 14f)
            text.setTextIsSelectable(true)
            body.addView(text, lp(10))
            body.addView(Ui.sectionTitle(this, "移到"))
            val row = Ui.h(this)
            statuses.filter { it != detail.status }.forEach { status ->
                val move = Ui.button(this, kanbanStatusLabel(status))
                move.setOnClickListener {
                    MainActivityKanbanTaskAction(dialog, status, detail, this, "已移到${kanbanStatusLabel(status)}", KanbanTaskMovedReloadAction(this)).invoke()
                }
                addWeightedButton(row, move)
            }
            body.addView(row)
        }
    }
}

/**
 * Moves task on the chosen board to status; on success closes the task's sheet, says
 * message and runs onDone (the page's reload).
 */
fun MainActivity.Companion.runKanbanTaskAction(
    dialog: AlertDialog,
    status: String,
    task: HermesKanbanTask,
    activity: MainActivity,
    message: String,
    onDone: Function0<*>,
) {
    activity.run("移动任务", { activity.api.moveKanbanTask(activity.store.auth, activity.kanbanBoard, task.id, status) }, { error ->
        activity.toast(error.message ?: "移动失败")
    }) {
        dialog.dismiss()
        activity.toast(message)
        onDone.invoke()
    }
}

/** The logs page: line-count chips, the server's log files, a filter and the text read. */
fun MainActivity.renderLogs(root: LinearLayout) {
    root.addView(Ui.caption(this, "服务端的日志文件。点一个文件读取最后几行，可按文字筛选。"))
    root.addView(Ui.sectionTitle(this, "行数"))
    val options = chipRow(root, 0)
    root.addView(Ui.sectionTitle(this, "文件"))
    val files = Ui.v(this, 0)
    files.addView(Ui.caption(this, "加载中..."))
    root.addView(files)
    root.addView(Ui.sectionTitle(this, "内容"))
    val query = Ui.input(this, "筛选日志")
    root.addView(query)
    val logBox = Ui.v(this, 0)
    root.addView(logBox, lp(8))
    // What reads the open file again, the text read, and the chip of the chosen line count.
    val opened = Ref.ObjectRef<Function0<*>?>()
    val currentText = Ref.ObjectRef<String>()
    currentText.element = ""
    val chosenChip = Ref.ObjectRef<View?>()
    LOG_LINE_OPTIONS.forEach { count ->
        val chip = chip("$count 行", count == logLines)
        if (count == logLines) chosenChip.element = chip
        chip.setOnClickListener(MainActivityOptionClickListener(chosenChip, count.toString(), this, logBox, opened, currentText, files))
        options.addView(chip)
    }
    query.addTextChangedListener(LogsQueryWatcher(logBox, currentText, this, query))
    MainActivity.renderLogContent(logBox, currentText, this, query)
    run("加载日志文件", { api.fetchLogFiles(store.auth) }, { error ->
        MainActivityLoadFailureHandler(files, this, logBox, currentText, query).invoke(error)
    }) { list ->
        MainActivityListLoadedHandler(files, this, opened, currentText, logBox, query).invoke(list)
    }
}

/**
 * The log files as cards in fileList. Opening one marks its card, empties the text read
 * (textHolder) and says in logBox what is read, then runs its MainActivityLogFileAction with
 * readerHolder, the open file's reader.
 */
@Suppress("UNCHECKED_CAST")
fun MainActivity.Companion.handleLoadedList(
    fileList: LinearLayout,
    activity: MainActivity,
    readerHolder: Ref.ObjectRef<*>,
    textHolder: Ref.ObjectRef<*>,
    logBox: LinearLayout,
    query: EditText,
    list: List<*>?,
) {
    fileList.removeAllViews()
    val rows = list.orEmpty().filterIsInstance<HermesLogFileRow>()
    if (rows.isEmpty()) {
        fileList.addView(activity.emptyCard("暂无日志文件", "服务端还没有写出日志。"))
        return
    }
    rows.forEach { row ->
        val body = Ui.v(activity, 0)
        body.addView(activity.bold(Ui.body(activity, row.name, Ui.TEXT, 15f)))
        body.addView(Ui.caption(activity, "${row.size.ifBlank { "—" }} · ${row.modified.ifBlank { "—" }}"), activity.lp(4))
        val card = Ui.card(activity, body)
        val open = MainActivityLogFileAction(row, readerHolder, textHolder, activity, logBox, query)
        card.setOnClickListener {
            (0 until fileList.childCount).forEach { activity.markCard(fileList.getChildAt(it), fileList.getChildAt(it) === card) }
            (textHolder as Ref.ObjectRef<Any?>).element = ""
            logBox.removeAllViews()
            logBox.addView(Ui.caption(activity, "读取 ${row.name} 的最后 ${activity.logLines} 行..."))
            open.invoke()
        }
        fileList.addView(card)
    }
}

/** The files could not be listed: says why in fileList, and logBox is emptied. */
@Suppress("UNCHECKED_CAST")
fun MainActivity.Companion.handleLoadFailure(
    fileList: LinearLayout,
    activity: MainActivity,
    logBox: LinearLayout,
    textHolder: Ref.ObjectRef<*>,
    query: EditText,
    throwable: Throwable?,
) {
    fileList.removeAllViews()
    fileList.addView(activity.emptyCard("日志文件加载失败", throwable?.message ?: "日志文件加载失败"))
    val text = textHolder as Ref.ObjectRef<String>
    text.element = ""
    MainActivity.renderLogContent(logBox, text, activity, query)
}

/**
 * Reads the last logLines lines of row. readerHolder keeps a reader of this file, for the
 * line-count chips; an answer that comes after another file or count was chosen is dropped. The
 * text goes to textHolder and is shown in logBox under the query input.
 */
@Suppress("UNCHECKED_CAST")
fun MainActivity.Companion.runLogFileAction(
    row: HermesLogFileRow,
    readerHolder: Ref.ObjectRef<*>,
    textHolder: Ref.ObjectRef<*>,
    activity: MainActivity,
    logBox: LinearLayout,
    query: EditText,
) {
    val again = MainActivityLogFileAction(row, readerHolder, textHolder, activity, logBox, query)
    (readerHolder as Ref.ObjectRef<Any?>).element = again
    val text = textHolder as Ref.ObjectRef<String>
    activity.run("读取日志", { activity.api.readLog(activity.store.auth, row.name, activity.logLines) }, { error ->
        if (readerHolder.element === again) {
            logBox.removeAllViews()
            logBox.addView(activity.emptyCard("日志读取失败", error.message ?: "日志读取失败"))
        }
    }) { content ->
        if (readerHolder.element === again) {
            text.element = content
            MainActivity.renderLogContent(logBox, text, activity, query)
        }
    }
}

/**
 * A line-count chip: keeps the count, marks view in place of the chip chipHolder kept, then reads
 * the open file (readerHolder) again, emptying the text read (textHolder) and saying so in logBox.
 * With no file open yet, the first file listed in fileList is opened.
 */
@Suppress("UNCHECKED_CAST")
fun MainActivity.Companion.onOptionClick(
    chipHolder: Ref.ObjectRef<*>,
    label: String,
    activity: MainActivity,
    logBox: LinearLayout,
    readerHolder: Ref.ObjectRef<*>,
    textHolder: Ref.ObjectRef<*>,
    fileList: LinearLayout,
    view: View?,
) {
    val lines = label.toIntOrNull() ?: return
    activity.logLines = lines
    (chipHolder.element as? TextView)?.let { activity.markChip(it, false) }
    (view as? TextView)?.let { activity.markChip(it, true) }
    (chipHolder as Ref.ObjectRef<Any?>).element = view
    val again = readerHolder.element as? Function0<*>
    if (again != null) {
        (textHolder as Ref.ObjectRef<Any?>).element = ""
        logBox.removeAllViews()
        logBox.addView(Ui.caption(activity, "读取最后 $lines 行..."))
        again.invoke()
        return
    }
    (0 until fileList.childCount).map { fileList.getChildAt(it) }.firstOrNull { it.hasOnClickListeners() }?.performClick()
}

/** The text read, its lines holding the query (any case) only, with how many there are. */
fun MainActivity.Companion.renderLogContent(logBox: LinearLayout, currentText: Ref.ObjectRef<String>, activity: MainActivity, query: EditText) {
    logBox.removeAllViews()
    val text = currentText.element.orEmpty()
    if (text.isBlank()) {
        logBox.addView(Ui.caption(activity, "没有日志内容。点上面的文件读取。"))
        return
    }
    val filter = query.text.toString().trim()
    val lines = text.lines()
    val shown = if (filter.isEmpty()) lines else lines.filter { it.contains(filter, ignoreCase = true) }
    logBox.addView(Ui.caption(activity, if (filter.isEmpty()) "共 ${lines.size} 行" else "匹配 ${shown.size} / ${lines.size} 行"))
    val body = Ui.body(activity, shown.joinToString("\n").ifEmpty { "没有匹配的行" }, Ui.TEXT, 12f)
    body.typeface = Typeface.MONOSPACE
    body.setTextIsSelectable(true)
    logBox.addView(Ui.card(activity, body), activity.lp(6))
}

/** A row of chips that scrolls sideways, added to root. */
private fun MainActivity.chipRow(root: LinearLayout, top: Int): LinearLayout {
    val row = Ui.h(this)
    val scroll = HorizontalScrollView(this)
    scroll.isHorizontalScrollBarEnabled = false
    scroll.addView(row)
    root.addView(scroll, lp(top))
    return row
}

private fun MainActivity.chip(text: String, selected: Boolean): TextView {
    val chip = Ui.body(this, text, Ui.TEXT, 14f)
    chip.setPadding(dp(12), dp(7), dp(12), dp(7))
    chip.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, dp(6), 0) }
    markChip(chip, selected)
    return chip
}

private fun MainActivity.markChip(chip: TextView, selected: Boolean) {
    chip.isSelected = selected
    chip.setTextColor(if (selected) Color.WHITE else Ui.TEXT)
    chip.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    chip.background = Ui.rounded(if (selected) Ui.ACCENT else Ui.SURFACE, dp(14), if (selected) null else Ui.BORDER)
}

/** A card's border shows whether it is the one open. */
private fun MainActivity.markCard(card: View, selected: Boolean) {
    card.background = Ui.rounded(Ui.CARD, resources.getDimensionPixelSize(R.dimen.radius_card), if (selected) Ui.ACCENT else Ui.BORDER)
}
