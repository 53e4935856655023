/*
 * Builds four hub pages of MainActivity: coding agents, usage, performance and preview update.
 * Each render function adds a caption and a holder to the root and shows a loading caption. It
 * then calls run with a work block that asks api for data, an error handler that swaps the
 * holder's contents for an empty card, and a success handler. The success handler passes the data
 * to a private show function that clears and rebuilds the holder. Card buttons call api again and
 * redraw from the state the server returns, and the helpers at the end format percentages, byte
 * sizes, durations and clock times.
 */
package com.dorverel.hermesandroid

import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// Coding agents, usage, performance and preview update: the hub pages of the server's tools.

fun MainActivity.renderCodingAgents(root: LinearLayout) {
    // Holds the agent cards; it is passed to every card so that a successful install or remove can
    // rebuild the whole list from the agents the server returns.
    val list = Ui.v(this, 0)
    root.addView(Ui.caption(this, "安装或移除编程智能体，为当前 Profile 准备启动命令，或在服务端原生终端中打开。"))
    root.addView(list, lp(8))
    list.addView(Ui.caption(this, "加载中..."))
    // The error handler clears the loading caption first; the message is cut to 180 characters,
    // and a fallback text is used when it is null.
    run("加载编程智能体", { api.fetchCodingAgents(store.auth) }, { error ->
        list.removeAllViews()
        list.addView(emptyCard("编程智能体加载失败", (error.message ?: "当前服务端没有提供编程智能体接口").take(180)))
    }) { agents -> showCodingAgents(list, agents) }
}

/**
 * Serves both the first load and the redraw after install or remove, so it always clears the list
 * before adding anything; an empty list gets a single placeholder card.
 */
private fun MainActivity.showCodingAgents(list: LinearLayout, agents: List<HermesCodingAgentStatus>) {
    list.removeAllViews()
    if (agents.isEmpty()) {
        list.addView(emptyCard("暂无编程智能体", "服务端没有提供可安装的编程智能体。"))
        return
    }
    agents.forEach { list.addView(codingAgentCard(list, it)) }
}

/**
 * Installed agents get Launch and Remove buttons, and all others get only Install; the version
 * label is green only when installed.
 */
private fun MainActivity.codingAgentCard(list: LinearLayout, agent: HermesCodingAgentStatus): View {
    val body = Ui.v(this, 0)
    body.addView(bold(Ui.body(this, agent.displayName, Ui.TEXT, 16f)))
    body.addView(Ui.body(this, agent.versionLabel, if (agent.installed) Ui.GREEN else Ui.MUTED, 13f), lp(2))
    body.addView(meta("提供商", agent.provider), lp(6))
    body.addView(meta("命令", agent.command))
    body.addView(meta("安装包", agent.packageName))
    // The agent's error text is shown in red and capped at 220 characters.
    if (agent.error.isNotBlank()) body.addView(Ui.body(this, agent.error.take(220), Ui.RED, 13f), lp(6))
    val actions = Ui.h(this)
    if (agent.installed) {
        val launch = Ui.button(this, "启动", true)
        val remove = Ui.button(this, "移除")
        addWeightedButton(actions, launch)
        addWeightedButton(actions, remove)
        launch.setOnClickListener { showCodingAgentLaunch(agent) }
        remove.setOnClickListener {
            // Only the failure path restores the button's label, because on success
            // showCodingAgents rebuilds the list and replaces this card.
            setButtonBusy(remove, true, "移除中")
            run("移除编程智能体", { api.deleteCodingAgent(store.auth, agent.id) }, {
                setButtonBusy(remove, false, "移除")
                toast("移除失败：" + it.message)
            }) {
                toast("已移除 " + agent.displayName)
                showCodingAgents(list, it)
            }
        }
    } else {
        val install = Ui.button(this, "安装", true)
        addWeightedButton(actions, install)
        install.setOnClickListener {
            setButtonBusy(install, true, "安装中")
            run("安装编程智能体", { api.installCodingAgent(store.auth, agent.id) }, {
                setButtonBusy(install, false, "安装")
                toast("安装失败：" + it.message)
            }) {
                toast("已安装 " + agent.displayName)
                showCodingAgents(list, it)
            }
        }
    }
    body.addView(actions, lp(10))
    return Ui.card(this, body)
}

/** The launch sheet: provider and model (both, or neither for the global config) and the two ways to launch. */
private fun MainActivity.showCodingAgentLaunch(agent: HermesCodingAgentStatus) {
    // The sheet's subtitle is the normalized Profile, so the user sees which Profile the command
    // will be prepared for.
    showBottomSheet("启动 " + agent.displayName, "Profile " + store.auth.normalizedProfile) { _, body ->
        val provider = Ui.input(this, "提供商（可留空）")
        val model = Ui.input(this, "模型（可留空）")
        // The caption states the API mode this agent id maps to, which is the same value
        // onCodingAgentClick sends to the server.
        body.addView(Ui.caption(this, "同时填写提供商和模型时按所选模型启动（API 模式 ${HermesApi.defaultCodingAgentApiMode(agent.id)}），否则使用服务端的全局配置。"))
        body.addView(provider, lp(8))
        body.addView(model, lp(8))
        val result = Ui.v(this, 0)
        // The listeners show the launch result in this box.
        val resultHolder = Ref.ObjectRef<LinearLayout>()
        resultHolder.element = result
        val actions = Ui.h(this)
        val prepare = Ui.button(this, "准备命令", true)
        val native = Ui.button(this, "原生终端")
        // The two listeners get the same inputs, agent and result holder, and differ only in their
        // button and the native-terminal flag (false to prepare, true for the native terminal).
        prepare.setOnClickListener(MainActivityCodingAgentClickListener(this, prepare, false, provider, model, agent, resultHolder))
        native.setOnClickListener(MainActivityCodingAgentClickListener(this, native, true, provider, model, agent, resultHolder))
        addWeightedButton(actions, prepare)
        addWeightedButton(actions, native)
        body.addView(actions, lp(12))
        // The result box starts empty below the buttons and is filled by a successful or failed
        // launch.
        body.addView(result, lp(12))
    }
}

/**
 * A launch of status's agent: nativeTerminal asks for the native terminal, otherwise the command is
 * only prepared; resultHolder carries the result box.
 */
fun MainActivity.Companion.onCodingAgentClick(
    activity: MainActivity,
    button: Button,
    nativeTerminal: Boolean,
    providerInput: EditText,
    modelInput: EditText,
    status: HermesCodingAgentStatus,
    resultHolder: Ref.ObjectRef<*>,
    view: View?,
) {
    // If the holder does not carry a LinearLayout, box is null: the button state still resets, but
    // no result or error is shown.
    val box = resultHolder.element as? LinearLayout
    // The label is read before setButtonBusy changes the text to the busy text, so both handlers
    // can restore the original caption.
    val label = button.text.toString()
    val provider = providerInput.text.toString().trim()
    // Provider and model are trimmed and may be empty; they are sent as they are, and this
    // function does not choose between model and global config.
    val model = modelInput.text.toString().trim()
    activity.setButtonBusy(button, true, "启动中")
    activity.run("启动编程智能体", {
        // The API mode comes from the agent id, and nativeTerminal picks between opening a native
        // terminal and only preparing the command.
        activity.api.prepareCodingAgentLaunch(
            activity.store.auth, status.id, provider, model,
            apiMode = HermesApi.defaultCodingAgentApiMode(status.id), native = nativeTerminal,
        )
    }, { error ->
        activity.setButtonBusy(button, false, label)
        // A failure replaces any earlier result in the box with the red error message, or a
        // fallback when the message is null.
        box?.removeAllViews()
        box?.addView(Ui.body(activity, error.message ?: "启动失败", Ui.RED, 13f))
    }) { result ->
        activity.setButtonBusy(button, false, label)
        if (box != null) activity.showCodingAgentLaunchResult(box, result)
    }
}

/**
 * Each call clears the box first, so repeated launches show only the latest result.
 */
private fun MainActivity.showCodingAgentLaunchResult(box: LinearLayout, result: HermesCodingAgentLaunchResult) {
    box.removeAllViews()
    val body = Ui.v(this, 0)
    val title = when {
        // For a native terminal the terminal name is added in parentheses only when it is not
        // blank; otherwise the title says the command is prepared.
        result.nativeTerminal -> "已在原生终端中打开" + if (result.terminal.isBlank()) "" else "（${result.terminal}）"
        else -> "命令已准备"
    }
    body.addView(bold(Ui.body(this, title, Ui.GREEN, 15f)))
    // Only the mode "scoped" is shown as a chosen model; any other value is shown as the global
    // config.
    body.addView(meta("模式", if (result.mode == "scoped") "指定模型" else "全局配置"), lp(6))
    // Joins only the non-blank values, e.g. provider "openai" with a blank model gives "openai",
    // and both blank give an empty value.
    body.addView(meta("模型", listOf(result.provider, result.model).filter { it.isNotBlank() }.joinToString(" / ")))
    body.addView(meta("Profile", result.profile))
    body.addView(meta("工作区", result.workspaceDir))
    body.addView(Ui.caption(this, "命令"), lp(8))
    body.addView(codeText(result.command))
    // The terminal command section appears only when the server returned one.
    if (result.shellCommand.isNotBlank()) {
        body.addView(Ui.caption(this, "终端命令"), lp(8))
        body.addView(codeText(result.shellCommand))
    }
    val actions = Ui.h(this)
    val copyCommand = Ui.button(this, "复制命令")
    val copyWorkspace = Ui.button(this, "复制工作区")
    addWeightedButton(actions, copyCommand)
    addWeightedButton(actions, copyWorkspace)
    // Copies the terminal command when there is one and falls back to the plain command otherwise.
    copyCommand.setOnClickListener { copyText(result.shellCommand.ifBlank { result.command }) }
    copyWorkspace.setOnClickListener { copyText(result.workspaceDir) }
    body.addView(actions, lp(10))
    box.addView(Ui.card(this, body))
}

/**
 * Loads once with no refresh button; the figures cover the window the server reports.
 */
fun MainActivity.renderUsage(root: LinearLayout) {
    val holder = Ui.v(this, 0)
    root.addView(Ui.caption(this, "服务端近 7 天的对话运行次数与 Token 用量。"))
    root.addView(holder, lp(8))
    holder.addView(Ui.caption(this, "加载中..."))
    run("加载用量", { api.fetchUsage(store.auth) }, { error ->
        holder.removeAllViews()
        holder.addView(emptyCard("用量加载失败", (error.message ?: "当前服务端没有提供用量接口").take(180)))
    }) { usage -> showUsage(holder, usage) }
}

private fun MainActivity.showUsage(holder: LinearLayout, usage: JSONObject) {
    holder.removeAllViews()
    // A missing totals object becomes an empty one, so every optLong below reads 0 instead of
    // throwing.
    val totals = usage.optJSONObject("totals") ?: JSONObject()
    val summary = Ui.v(this, 0)
    // Days falls back to 7 when absent; missing from and to dates become empty strings.
    summary.addView(Ui.caption(this, "近 ${usage.optInt("days", 7)} 天  ${usage.optString("from")} ~ ${usage.optString("to")}"))
    val row1 = Ui.h(this)
    metric(row1, "运行", totals.optLong("runs").toString(), Ui.ACCENT)
    metric(row1, "会话", totals.optLong("sessions").toString(), Ui.GREEN)
    metric(row1, "Token", totals.optLong("total_tokens").toString(), Ui.ORANGE)
    summary.addView(row1, lp(8))
    val row2 = Ui.h(this)
    metric(row2, "输入 Token", totals.optLong("input_tokens").toString(), Ui.MUTED)
    metric(row2, "输出 Token", totals.optLong("output_tokens").toString(), Ui.MUTED)
    summary.addView(row2, lp(8))
    holder.addView(Ui.card(this, summary), lp(4))
    holder.addView(Ui.sectionTitle(this, "每日"))
    val days = Ui.v(this, 0)
    // A missing daily array gives no rows, and entries that are not objects are skipped by
    // objects.
    objects(usage.optJSONArray("daily")).forEach {
        days.addView(meta(it.optString("date"), "${it.optLong("runs")} 次 · ${it.optLong("total_tokens")} Token"), lp(2))
    }
    holder.addView(Ui.card(this, days))
    holder.addView(Ui.sectionTitle(this, "按模型"))
    val models = objects(usage.optJSONArray("models"))
    // The placeholder shows only for the per-model section; the summary and daily rows are still
    // drawn above it.
    if (models.isEmpty()) holder.addView(emptyCard("暂无运行", "这段时间里还没有对话运行。"))
    models.forEach {
        val body = Ui.v(this, 0)
        // A model entry with a blank name is shown under the default model label.
        body.addView(bold(Ui.body(this, it.optString("model").ifBlank { "默认模型" }, Ui.TEXT, 15f)))
        body.addView(meta("提供商", it.optString("provider")))
        body.addView(meta("运行", "${it.optLong("runs")} 次"))
        body.addView(meta("Token", "输入 ${it.optLong("input_tokens")} · 输出 ${it.optLong("output_tokens")}"))
        holder.addView(Ui.card(this, body))
    }
}

fun MainActivity.renderPerformance(root: LinearLayout) {
    val holder = Ui.v(this, 0)
    val reload = Ui.button(this, "刷新")
    root.addView(Ui.caption(this, "服务端主机、Web 进程、Agent Bridge 与会话的实时资源占用。"))
    root.addView(reload, lp(10))
    root.addView(holder, lp(8))
    holder.addView(Ui.caption(this, "加载中..."))
    // The refresh button calls the activity's refresh rather than reloading only this holder.
    reload.setOnClickListener { refresh() }
    run("加载性能", { api.fetchPerformanceRuntime(store.auth) }, { error ->
        holder.removeAllViews()
        holder.addView(emptyCard("性能数据加载失败", (error.message ?: "当前服务端没有提供性能接口").take(180)))
    }) { snapshot -> showPerformance(holder, snapshot) }
}

private fun MainActivity.showPerformance(holder: LinearLayout, snapshot: HermesPerformanceRuntimeSnapshot) {
    holder.removeAllViews()
    val system = snapshot.system
    val web = snapshot.web
    val bridge = snapshot.bridge
    val sessions = snapshot.sessions
    val summary = Ui.v(this, 0)
    val row = Ui.h(this)
    // CPU and memory use one decimal place through percent, e.g. 12.345 becomes "12.3%".
    metric(row, "CPU", percent(system.cpuPercent), Ui.ACCENT)
    metric(row, "内存", percent(system.memoryPercent), Ui.ORANGE)
    metric(row, "Worker", "${snapshot.runningWorkerCount} / ${snapshot.workerCount}", Ui.GREEN)
    summary.addView(row)
    summary.addView(Ui.caption(this, "更新于 " + clock(snapshot.timestamp)), lp(8))
    holder.addView(Ui.card(this, summary), lp(4))

    holder.addView(Ui.sectionTitle(this, "系统"))
    holder.addView(metaCard(
        "平台" to listOf(system.platform, system.arch).filter { it.isNotBlank() }.joinToString(" · "),
        "CPU 核心" to system.cpuCount.toString(),
        "负载" to system.loadAverage.joinToString(" ") { String.format(Locale.US, "%.2f", it) },
        "内存" to "${bytes(system.usedMemoryBytes)} / ${bytes(system.totalMemoryBytes)}",
        "运行时间" to duration(system.uptimeSeconds),
    ))
    holder.addView(Ui.sectionTitle(this, "Web 进程"))
    holder.addView(metaCard(
        "PID" to web.pid.toString(),
        "CPU" to percent(web.cpuPercent),
        "内存 RSS" to bytes(web.rssMemoryBytes),
        "运行时间" to duration(web.uptimeSeconds),
    ))
    holder.addView(Ui.sectionTitle(this, "Bridge"))
    val broker = bridge.brokerProcess
    holder.addView(metaCard(
        "地址" to bridge.endpoint,
        "连接" to if (bridge.reachable) "可连接" else "不可连接" + if (bridge.error.isBlank()) "" else "：" + bridge.error,
        "Broker" to (if (bridge.brokerRunning) "运行中" else "未运行") + " · " + (if (bridge.brokerReady) "就绪" else "未就绪"),
        "Broker 进程" to if (broker == null) "" else "PID ${broker.pid} · ${percent(broker.cpuPercent)} · ${bytes(broker.memoryRssBytes)}",
        "Worker" to "运行中 ${snapshot.runningWorkerCount} / ${snapshot.workerCount}",
        "Worker 内存" to bytes(bridge.totalWorkerMemoryRssBytes),
    ))
    // One card per worker, showing its own process's profile, role, state, PID, sessions and
    // resources.
    bridge.workers.forEach { worker ->
        val process = worker.process
        val body = Ui.v(this, 0)
        body.addView(bold(Ui.body(this, "${process.profile} · ${process.role}", Ui.TEXT, 15f)))
        body.addView(Ui.body(this, if (process.running) "运行中" else "空闲", if (process.running) Ui.GREEN else Ui.MUTED, 13f))
        body.addView(meta("PID", process.pid.toString()), lp(4))
        body.addView(meta("会话", "运行中 ${worker.runningSessionCount} / ${worker.sessionCount}"))
        body.addView(meta("资源", "${percent(process.cpuPercent)} · ${bytes(process.memoryRssBytes)}"))
        // A lastUsedAt of 0 or less gives a blank time through clock.
        body.addView(meta("最近使用", clock(worker.lastUsedAt)))
        if (process.error.isNotBlank()) body.addView(Ui.body(this, process.error.take(220), Ui.RED, 13f))
        holder.addView(Ui.card(this, body))
    }
    holder.addView(Ui.sectionTitle(this, "会话"))
    // Profiles are sorted by session count, highest first, with ties by name, e.g. {b=2, a=2, c=5}
    // gives c, a, b.
    val byProfile = sessions.byProfile.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
    holder.addView(metaCard(
        "活跃" to sessions.active.toString(),
        "运行中" to sessions.running.toString(),
        *byProfile.map { "Profile ${it.key}" to "${it.value} 个会话" }.toTypedArray(),
    ))
}

fun MainActivity.renderPreviewUpdate(root: LinearLayout) {
    val holder = Ui.v(this, 0)
    root.addView(Ui.caption(this, "在服务端按版本标签准备、安装、启动和停止预览版本。"))
    root.addView(holder, lp(8))
    holder.addView(Ui.caption(this, "加载中..."))
    // Status and tags are fetched in turn inside one work block; if either call throws, the page
    // shows only the error card.
    run("加载预览状态", { api.fetchPreviewStatus(store.auth) to api.fetchPreviewTags(store.auth) }, { error ->
        holder.removeAllViews()
        holder.addView(emptyCard("预览状态加载失败", (error.message ?: "当前服务端没有提供预览更新接口").take(180)))
    }) { (status, tags) -> showPreview(holder, status, tags, "") }
}

/**
 * Every redraw goes through here: previewTag is activity state, so the selection survives redraws,
 * and a non-blank notice shows in red below the status card.
 */
private fun MainActivity.showPreview(holder: LinearLayout, status: HermesPreviewStatus, tags: List<HermesPreviewTag>, notice: String) {
    holder.removeAllViews()
    val body = Ui.v(this, 0)
    // Running takes priority over installed, and installed takes priority over prepared, so each
    // status shows a single state.
    val state = when {
        status.running -> "运行中"
        status.installed -> "已安装"
        status.hasPackage -> "已准备"
        else -> "未准备"
    }
    body.addView(bold(Ui.body(this, state, if (status.running) Ui.GREEN else Ui.TEXT, 17f)))
    body.addView(meta("当前标签", status.currentTag), lp(6))
    // The PID line is shown only for a positive PID.
    if (status.pid > 0) body.addView(meta("PID", status.pid.toString()))
    body.addView(meta("前端地址", status.frontendUrl))
    body.addView(meta("预览目录", status.previewDir))
    body.addView(meta("Bridge", status.agentBridgeEndpoint))
    if (status.hasActiveAction) body.addView(meta("进行中", "${status.activeAction} · ${status.activeActionStartedAt}"))
    if (status.lastAction.isNotBlank()) {
        // lastActionSuccess is a nullable Boolean; null is shown as an unknown result.
        val outcome = when (status.lastActionSuccess) {
            true -> "成功"
            false -> "失败"
            null -> "结果未知"
        }
        body.addView(meta("上次操作", "${status.lastAction} · $outcome · ${status.lastActionMessage}"))
        body.addView(meta("完成于", status.lastActionCompletedAt))
    }
    holder.addView(Ui.card(this, body), lp(4))
    if (notice.isNotBlank()) holder.addView(Ui.body(this, notice, Ui.RED, 13f), lp(4))

    holder.addView(Ui.sectionTitle(this, "版本标签"))
    if (tags.isEmpty()) holder.addView(emptyCard("暂无版本标签", "服务端没有可预览的版本标签。"))
    tags.forEach { tag ->
        val chip = Ui.button(this, if (tag.sha.isBlank()) tag.name else "${tag.name} · ${tag.sha}", tag.name == previewTag)
        chip.setOnClickListener {
            previewTag = tag.name
            showPreview(holder, status, tags, "")
        }
        holder.addView(chip, lp(6))
    }
    holder.addView(meta("已选标签", previewTag), lp(8))

    val actions = Ui.h(this)
    // The four actions share one handler; only prepare passes true as the third argument.
    listOf("prepare" to "准备", "install" to "安装", "start" to "启动", "stop" to "停止").forEach { (action, label) ->
        val button = Ui.button(this, label, action == "prepare")
        addWeightedButton(actions, button)
        button.setOnClickListener {
            // Preparing fetches one tag, so it has to be chosen; start runs the chosen or the prepared one.
            if (action == "prepare" && previewTag.isBlank()) {
                showPreview(holder, status, tags, "请先选择一个版本标签，再准备预览。")
                return@setOnClickListener
            }
            // Start falls back to the current tag when none is selected, while install and stop
            // send previewTag even when it is blank.
            val tag = if (action == "start") previewTag.ifBlank { status.currentTag } else previewTag
            setButtonBusy(button, true, label + "中")
            // On failure the old status is redrawn with the error as the notice; on success the
            // returned status replaces it and the tag list is kept.
            run("预览$label", { api.runPreviewAction(store.auth, action, tag) }, { error ->
                setButtonBusy(button, false, label)
                showPreview(holder, status, tags, error.message ?: "$label 失败")
            }) { next ->
                toast(next.message.ifBlank { "已$label" })
                showPreview(holder, next, tags, "")
            }
        }
    }
    holder.addView(actions, lp(12))
    // Logs are trimmed at the end and shown in selectable monospace cards only when not blank.
    if (status.actionLog.isNotBlank()) {
        holder.addView(Ui.sectionTitle(this, "操作日志"))
        holder.addView(Ui.card(this, codeText(status.actionLog.trimEnd())))
    }
    if (status.devLog.isNotBlank()) {
        holder.addView(Ui.sectionTitle(this, "运行日志"))
        holder.addView(Ui.card(this, codeText(status.devLog.trimEnd())))
    }
}

// Helpers of these pages.

private fun MainActivity.metaCard(vararg lines: Pair<String, String>): View {
    val body = Ui.v(this, 0)
    // Each pair becomes one meta line with a small top margin; an empty value is passed on as it
    // is.
    lines.forEach { (label, value) -> body.addView(meta(label, value), lp(2)) }
    return Ui.card(this, body)
}

/**
 * Monospace and selectable text, so commands, paths and logs can be read and copied.
 */
private fun MainActivity.codeText(text: String): TextView = Ui.body(this, text, Ui.TEXT, 12f).apply {
    typeface = Typeface.MONOSPACE
    setTextIsSelectable(true)
}

private fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

private fun percent(value: Double): String = String.format(Locale.US, "%.1f%%", value)

private fun bytes(value: Long): String {
    // Values below 1024 are shown as whole bytes, e.g. 512 gives "512 B".
    if (value < 1024) return "$value B"
    val units = listOf("KB", "MB", "GB", "TB")
    var size = value / 1024.0
    var unit = 0
    // Divides by 1024 until below 1024 or at TB, e.g. 1536 gives "1.5 KB" and 5368709120 gives
    // "5.0 GB"; larger sizes stay in TB.
    while (size >= 1024 && unit < units.size - 1) {
        size /= 1024
        unit += 1
    }
    return String.format(Locale.US, "%.1f %s", size, units[unit])
}

private fun duration(seconds: Double): String {
    // Fractions of a second are dropped, and only the two largest units are shown, e.g. 90061
    // gives 1天 1小时, 3725 gives 1小时 2分, and 59.9 gives 59秒.
    val total = seconds.toLong()
    val days = total / 86400
    val hours = total % 86400 / 3600
    val minutes = total % 3600 / 60
    return when {
        days > 0 -> "${days}天 ${hours}小时"
        hours > 0 -> "${hours}小时 ${minutes}分"
        minutes > 0 -> "${minutes}分 ${total % 60}秒"
        else -> "${total}秒"
    }
}

/** A time in seconds or milliseconds (above 1e10) as HH:mm:ss; none (0) stays blank, which meta shows as a dash. */
private fun clock(value: Double): String {
    if (value <= 0) return ""
    // Values above 1e10 are treated as milliseconds and others as seconds; formatting uses the
    // device's default locale and time zone.
    val millis = if (value > 10_000_000_000.0) value.toLong() else (value * 1000).toLong()
    return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(millis))
}
