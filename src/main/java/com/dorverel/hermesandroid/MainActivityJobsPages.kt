/*
 * Builds the scheduled-jobs page and the sheets for editing jobs, showing their details, listing
 * their runs and reading a run's output. showJobs lays out the page, and a JobsLoadAction bound to
 * its summary and list views drives every reload through loadJobs. Each card and sheet gets that
 * same action, so any successful change reloads the whole list. The editor's save button is given
 * the inputs, a Ref that receives the sheet once it is shown, and a ReloadJobs. onJobClick
 * validates those inputs, creates or updates the job, dismisses the sheet and reloads. Deleting
 * passes the detail dialog and a DeleteJob on for a confirmation step.
 */
package com.dorverel.hermesandroid

import android.app.AlertDialog
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// The jobs page: scheduled jobs with a summary, create / edit, run now, pause, resume, delete, and a
// job's runs with their output.

fun MainActivity.showJobs(root: LinearLayout) {
    val summary = Ui.v(this, 0)
    val list = Ui.v(this, 0)
    val actions = Ui.h(this)
    val create = Ui.button(this, "新建任务", true)
    val reload = Ui.button(this, "刷新")
    addWeightedButton(actions, create)
    addWeightedButton(actions, reload)
    root.addView(Ui.caption(this, "定时任务按调度自动运行提示词，结果投递到所选渠道。"))
    root.addView(actions, lp(10))
    root.addView(summary, lp(10))
    root.addView(list, lp(4))
    // This one load action is shared by refresh, the editor's save and the first load below.
    val load = JobsLoadAction(list, summary, this)
    reload.setOnClickListener { load.invoke() }
    // newJob has a blank id, which the editor and onJobClick treat as creating a new job.
    create.setOnClickListener { showJobEditor(newJob(), load) }
    load.invoke()
}

/** Loads the jobs into the summary and the list; JobsLoadAction calls it for every reload. */
fun MainActivity.Companion.loadJobs(list: LinearLayout, summary: LinearLayout, activity: MainActivity) {
    list.removeAllViews()
    list.addView(Ui.caption(activity, "加载中..."))
    activity.run("加载任务", { activity.api.fetchJobs(activity.store.auth) }, { error ->
        summary.removeAllViews()
        list.removeAllViews()
        // Error text is cut to 180 characters to keep the card short.
        list.addView(activity.emptyCard("任务加载失败", (error.message ?: "无法读取任务").take(180)))
    }) { jobs ->
        summary.removeAllViews()
        summary.addView(activity.jobsSummary(jobs))
        list.removeAllViews()
        // Each card gets an action bound to these same two views, so its buttons reload this list.
        val load = JobsLoadAction(list, summary, activity)
        if (jobs.isEmpty()) {
            list.addView(activity.emptyCard("暂无任务", "新建一个定时任务，让 Hermes 按时运行提示词。"))
        } else {
            jobs.forEach { list.addView(activity.jobCard(it, load)) }
        }
    }
}

/**
 * Saves the job sheet: a new job (blank id) is created, any other is updated. sheetHolder carries the
 * sheet, dismissed once saved; onSave reloads the list.
 */
fun MainActivity.Companion.onJobClick(
    activity: MainActivity,
    button: Button,
    job: HermesJob,
    nameInput: EditText,
    scheduleInput: EditText,
    promptInput: EditText,
    skillsInput: EditText,
    deliverInput: EditText,
    repeatInput: EditText,
    sheetHolder: Ref.ObjectRef<*>,
    onSave: Function0<*>,
    view: View?,
) {
    val name = nameInput.text.toString().trim()
    val schedule = scheduleInput.text.toString().trim()
    val repeatText = repeatInput.text.toString().trim()
    // A non-numeric entry gives null here and is rejected below, while an empty entry is allowed
    // and means unlimited.
    val repeat = repeatText.toIntOrNull()
    // Only the first problem is shown, in the order name, schedule, repeat. For example, "0" or
    // "abc" in the repeat field is refused, while an empty field passes.
    val missing = when {
        name.isBlank() -> "请填写任务名称"
        schedule.isBlank() -> "请填写调度，例如 0 9 * * * 或 every 2h"
        repeatText.isNotEmpty() && (repeat == null || repeat < 1) -> "重复次数须为正整数，留空为不限"
        else -> null
    }
    if (missing != null) {
        activity.toast(missing)
        return
    }
    // A blank id selects create; any other id selects update of that job.
    val creating = job.id.isBlank()
    val skills = skillsList(skillsInput.text.toString())
    val body = JSONObject()
        .put("name", name)
        .put("schedule", schedule)
        .put("prompt", promptInput.text.toString().trim())
        .put("deliver", deliverInput.text.toString().trim().ifBlank { "origin" })
    // An edit leaves the job's skills and repeat count as they are when their fields stay blank.
    if (creating || skills.isNotEmpty()) body.put("skills", JSONArray(skills))
    // When creating with the repeat field empty, JSON null is sent; an edit with "3" sends 3, and
    // an edit left blank omits the key.
    if (creating || repeat != null) body.put("repeat", repeat ?: JSONObject.NULL)
    activity.setButtonBusy(button, true, "保存中")
    activity.run("保存任务", {
        if (creating) activity.api.createJob(activity.store.auth, body) else activity.api.updateJob(activity.store.auth, job.id, body)
    }, { error ->
        activity.setButtonBusy(button, false, "保存")
        activity.toast("保存失败：" + error.message)
    }) {
        (sheetHolder.element as? AlertDialog)?.dismiss()
        activity.toast((if (creating) "已创建 " else "已保存 ") + name)
        onSave.invoke()
    }
}

/** Closes dialog and asks to confirm with title and message; callback runs once confirmed. */
fun MainActivity.Companion.runDialogAction(activity: MainActivity, title: String, message: String, dialog: AlertDialog, callback: Function0<*>) {
    // The detail sheet is closed first, so the confirmation is the only sheet on screen.
    dialog.dismiss()
    activity.more.showConfirmSheet(title, "此操作无法撤销", message, "确认") { confirmDialog, _ ->
        confirmDialog.dismiss()
        callback.invoke()
    }
}

/**
 * A blank job for the editor: empty id and text fields, with delivery preset to "origin".
 */
private fun newJob() = HermesJob("", "", "", "", "origin", "", "", true, "", "", "", "", "")

/**
 * Splits on both the ASCII and the full-width comma, trims, drops empty parts and removes
 * duplicates, keeping the first order. For example, "a， b,,a" gives [a, b].
 */
private fun skillsList(text: String): List<String> =
    text.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

/**
 * Any label not listed here, including an empty one, is shown in green.
 */
private fun statusColor(job: HermesJob): Int = when (job.statusLabel) {
    "运行中" -> Ui.ACCENT
    "已暂停" -> Ui.ORANGE
    "已禁用" -> Ui.MUTED
    else -> Ui.GREEN
}

/**
 * A job counts as failed when it has error text, or when its last status contains "fail" or
 * "error" in any case. For example, "Failed" counts.
 */
private fun failed(job: HermesJob): Boolean =
    job.lastError.isNotBlank() || job.lastStatus.contains("fail", true) || job.lastStatus.contains("error", true)

private fun MainActivity.jobsSummary(jobs: List<HermesJob>): View {
    val row = Ui.h(this)
    metric(row, "任务", jobs.size.toString(), Ui.ACCENT)
    // Scheduled is counted by the display label and paused by the raw state field.
    metric(row, "已调度", jobs.count { it.statusLabel == "已调度" }.toString(), Ui.GREEN)
    metric(row, "已暂停", jobs.count { it.state == "paused" }.toString(), Ui.ORANGE)
    metric(row, "失败", jobs.count(::failed).toString(), Ui.RED)
    return Ui.card(this, row)
}

private fun MainActivity.jobCard(job: HermesJob, load: JobsLoadAction): View {
    val body = Ui.v(this, 0)
    val top = Ui.h(this)
    top.addView(bold(Ui.body(this, job.name, Ui.TEXT, 16f)), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    val status = Ui.caption(this, job.statusLabel)
    status.setTextColor(statusColor(job))
    status.typeface = Typeface.DEFAULT_BOLD
    top.addView(status)
    body.addView(top)
    body.addView(meta("调度", job.schedule), lp(6))
    body.addView(meta("下次", job.nextRunAt))
    // Only non-blank parts are joined, so a run time with no status shows just the time.
    body.addView(meta("上次", listOf(job.lastRunAt, job.lastStatus).filter { it.isNotBlank() }.joinToString(" · ")))
    // The error is cut to 180 characters and the prompt below to 120, shown on at most two lines.
    if (job.lastError.isNotBlank()) body.addView(Ui.caption(this, "错误  " + job.lastError.take(180)).apply { setTextColor(Ui.RED) })
    if (job.prompt.isNotBlank()) body.addView(Ui.caption(this, job.prompt.take(120)).apply { maxLines = 2 }, lp(4))
    val actions = Ui.h(this)
    val runNow = Ui.button(this, "运行", true)
    // The label is chosen from the state captured when the card was drawn, and the click handler
    // below tests the same value.
    val pause = Ui.button(this, if (job.state == "paused") "恢复" else "暂停")
    val edit = Ui.button(this, "编辑")
    val more = Ui.button(this, "更多")
    listOf(runNow, pause, edit, more).forEach { addWeightedButton(actions, it) }
    body.addView(actions, lp(10))
    runNow.setOnClickListener {
        jobAction(runNow, "运行", "已开始运行 " + job.name, load) { api.runJob(store.auth, job.id) }
    }
    pause.setOnClickListener {
        if (job.state == "paused") {
            jobAction(pause, "恢复", "已恢复 " + job.name, load) { api.resumeJob(store.auth, job.id) }
        } else {
            jobAction(pause, "暂停", "已暂停 " + job.name, load) { api.pauseJob(store.auth, job.id) }
        }
    }
    edit.setOnClickListener { showJobEditor(job, load) }
    more.setOnClickListener { showJobDetail(job, load) }
    // Tapping anywhere else on the card opens the same detail sheet as the "more" button.
    return Ui.card(this, body).apply { setOnClickListener { showJobDetail(job, load) } }
}

/**
 * Marks the button busy and runs block. On failure it restores the label and shows the error; on
 * success it reloads the list, which rebuilds the card, so the button is not restored.
 */
private fun MainActivity.jobAction(button: Button, label: String, done: String, load: JobsLoadAction, block: () -> Unit) {
    setButtonBusy(button, true, label + "中")
    run(label + "任务", block, { error ->
        setButtonBusy(button, false, label)
        toast(label + "失败：" + error.message)
    }) {
        toast(done)
        load.invoke()
    }
}

private fun MainActivity.showJobDetail(job: HermesJob, load: JobsLoadAction) {
    showBottomSheet(job.name, job.statusLabel) { dialog, body ->
        listOf(
            "ID" to job.id,
            "调度" to job.schedule,
            "投递" to job.deliver,
            "模型" to listOf(job.provider, job.model).filter { it.isNotBlank() }.joinToString(" / ").ifBlank { "服务端默认" },
            "下次" to job.nextRunAt,
            "上次" to job.lastRunAt,
            "状态" to job.lastStatus,
            "错误" to job.lastError,
        ).forEach { (label, value) -> body.addView(meta(label, value)) }
        body.addView(Ui.sectionTitle(this, "提示词"))
        body.addView(Ui.body(this, job.prompt.ifBlank { "—" }, Ui.TEXT, 14f).apply { setTextIsSelectable(true) })
        val actions = Ui.h(this)
        val history = Ui.button(this, "运行记录", true)
        val delete = Ui.button(this, "删除")
        delete.setTextColor(Ui.RED)
        addWeightedButton(actions, history)
        addWeightedButton(actions, delete)
        body.addView(actions, lp(14))
        history.setOnClickListener { showJobRuns(job) }
        delete.setOnClickListener {
            // The detail dialog and a DeleteJob are passed on, so the deletion runs only after a
            // confirmation.
            MainActivityDialogAction(
                this, "删除任务", "删除「${job.name}」后它不再按计划运行，运行记录一并移除。", dialog, DeleteJob(this, job, load),
            ).invoke()
        }
    }
}

/** What a saved job sheet hands on: the list reloaded. */
private class ReloadJobs(private val load: JobsLoadAction) : Function0<Unit> {
    /**
     * Adapts the load action to the Function0 type that onJobClick's onSave parameter takes.
     */
    override fun invoke() = load.invoke()
}

/** The delete confirmed through runDialogAction. */
private class DeleteJob(private val activity: MainActivity, private val job: HermesJob, private val load: JobsLoadAction) : Function0<Unit> {
    override fun invoke() {
        // The list is reloaded only after the server confirms the deletion; a failure just shows a
        // toast.
        activity.run("删除任务", { activity.api.deleteJob(activity.store.auth, job.id) }, { error ->
            activity.toast("删除失败：" + error.message)
        }) {
            activity.toast("已删除 " + job.name)
            load.invoke()
        }
    }
}

private fun MainActivity.showJobRuns(job: HermesJob) {
    showBottomSheet("运行记录", job.name) { _, body ->
        body.addView(Ui.caption(this, "加载中..."))
        run("加载运行记录", { api.fetchCronRuns(store.auth, job.id) }, { error ->
            body.removeAllViews()
            body.addView(emptyCard("运行记录加载失败", (error.message ?: "无法读取运行记录").take(180)))
        }) { runs ->
            body.removeAllViews()
            if (runs.isEmpty()) body.addView(emptyCard("暂无运行记录", "点「运行」立即运行一次。"))
            runs.forEach { entry ->
                val item = Ui.v(this, 0)
                // When a run has no time, its file name is used as the title.
                item.addView(bold(Ui.body(this, entry.runTime.ifBlank { entry.fileName }, Ui.TEXT, 15f)))
                item.addView(Ui.caption(this, "${entry.fileName} · ${entry.size} 字节"))
                body.addView(Ui.card(this, item).apply { setOnClickListener { showRunOutput(entry) } })
            }
        }
    }
}

private fun MainActivity.showRunOutput(entry: HermesRunEntry) {
    showBottomSheet("运行输出", entry.fileName) { _, body ->
        body.addView(Ui.caption(this, "加载中..."))
        run("读取运行输出", { api.readCronRun(store.auth, entry) }, { error ->
            body.removeAllViews()
            body.addView(emptyCard("运行输出读取失败", (error.message ?: "无法读取运行输出").take(180)))
        }) { text ->
            body.removeAllViews()
            // A blank output is shown as a placeholder, but the copy button still copies the raw
            // text.
            body.addView(Ui.body(this, text.ifBlank { "（空）" }, Ui.TEXT, 14f).apply { setTextIsSelectable(true) })
            val copy = Ui.button(this, "复制输出")
            copy.setOnClickListener { copyText(text) }
            body.addView(copy, lp(12))
        }
    }
}

private fun MainActivity.showJobEditor(job: HermesJob, load: JobsLoadAction) {
    val creating = job.id.isBlank()
    val name = Ui.input(this, "任务名称")
    val schedule = Ui.input(this, "调度，如 0 9 * * * 或 every 2h")
    val prompt = Ui.input(this, "提示词")
    // A multi-line text type lets the prompt span lines; minLines gives it a three-line box.
    prompt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    prompt.minLines = 3
    val skills = Ui.input(this, "技能，逗号分隔")
    val deliver = Ui.input(this, "投递，如 origin、local、telegram")
    val repeat = Ui.input(this, "重复次数，留空为不限")
    // The numeric keyboard limits what can be typed, and onJobClick still checks the value.
    repeat.inputType = InputType.TYPE_CLASS_NUMBER
    // Skills and repeat are never prefilled, so on an edit they start blank, and onJobClick leaves
    // those fields unchanged unless something is typed.
    name.setText(job.name)
    schedule.setText(job.schedule)
    prompt.setText(job.prompt)
    deliver.setText(job.deliver)
    // The Ref is created empty and filled when the sheet is built, so the save handler, made
    // inside the sheet, can dismiss it.
    val sheetHolder = Ref.ObjectRef<AlertDialog>()
    showBottomSheet(if (creating) "新建任务" else "编辑任务", if (creating) "名称、调度与提示词" else job.name) { dialog, body ->
        sheetHolder.element = dialog
        listOf("名称" to name, "调度" to schedule, "提示词" to prompt).forEach { (label, input) ->
            body.addView(Ui.caption(this, label), lp(8))
            body.addView(input, lp(4))
        }
        body.addView(Ui.caption(this, "技能"), lp(8))
        val skillRow = Ui.h(this)
        skillRow.addView(skills, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val pick = Ui.button(this, "选择")
        skillRow.addView(pick, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.setMargins(dp(6), 0, 0, 0) })
        body.addView(skillRow, lp(4))
        pick.setOnClickListener { showSkillPicker(skills) }
        body.addView(Ui.caption(this, "投递"), lp(8))
        body.addView(deliver, lp(4))
        body.addView(Ui.caption(this, "重复"), lp(8))
        body.addView(repeat, lp(4))
        // This hint appears only when editing, since a new job sends both fields anyway.
        if (!creating) body.addView(Ui.caption(this, "技能与重复次数留空则保持不变。"), lp(6))
        val actions = Ui.h(this)
        val save = Ui.button(this, "保存", true)
        val cancel = Ui.button(this, "取消")
        addWeightedButton(actions, save)
        addWeightedButton(actions, cancel)
        body.addView(actions, lp(14))
        cancel.setOnClickListener { dialog.dismiss() }
        // The save listener gets every input, the sheet Ref and a ReloadJobs, which reloads the
        // list after a successful save.
        save.setOnClickListener(MainActivityJobClickListener(this, save, job, name, schedule, prompt, skills, deliver, repeat, sheetHolder, ReloadJobs(load)))
    }
}

/** Skills from the server, pinned first, then by category and name; a tap adds or removes one in input. */
private fun MainActivity.showSkillPicker(input: EditText) {
    showBottomSheet("选择技能", "点按加入或移出") { _, body ->
        body.addView(Ui.caption(this, "加载中..."))
        run("加载技能", { api.fetchSkills(store.auth) }, { error ->
            body.removeAllViews()
            body.addView(emptyCard("技能加载失败", (error.message ?: "无法读取技能").take(180)))
        }) { skills ->
            body.removeAllViews()
            if (skills.isEmpty()) body.addView(emptyCard("暂无技能", "服务端没有可用的技能。"))
            skills.sortedWith(ThenByNameComparator(ThenByCategoryLabelComparator(PinnedFirstComparator()))).forEach { skill ->
                val item = Ui.h(this)
                val texts = Ui.v(this, 0)
                texts.addView(bold(Ui.body(this, skill.name, Ui.TEXT, 15f)))
                // The note lists the category label when it is not null, then "pinned" and
                // "disabled" when they apply.
                val notes = listOfNotNull(skill.categoryLabel, "置顶".takeIf { skill.pinned }, "已停用".takeIf { !skill.enabled })
                texts.addView(Ui.caption(this, notes.joinToString(" · ")))
                if (skill.description.isNotBlank()) texts.addView(Ui.caption(this, skill.description))
                item.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                val mark = Ui.caption(this, "")
                item.addView(mark)
                // The mark is computed from the input's current text each time, so skills typed by
                // hand also show as selected.
                val showMark = { mark.text = if (skill.name in skillsList(input.text.toString())) "已选" else "" }
                showMark()
                body.addView(Ui.card(this, item).apply {
                    setOnClickListener {
                        val chosen = skillsList(input.text.toString())
                        // Tapping toggles this skill and rewrites the input in its normal form.
                        // For example, "a，b" becomes "a, b, c" when c is tapped, and "a, b" when c
                        // is tapped again.
                        input.setText((if (skill.name in chosen) chosen - skill.name else chosen + skill.name).joinToString(", "))
                        showMark()
                    }
                })
            }
        }
    }
}
