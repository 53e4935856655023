/*
 * Builds the models pages of MainActivity: server models with the default and per-model context
 * limits, provider groups with their models, a panel that lists a provider's models from a base
 * URL, and the auxiliary-task models. Each page first shows a loading caption, then passes
 * activity.run a server call, a failure handler and a success handler that replaces the caption
 * with cards. Actions that change the server mark their button busy and, on success, call
 * refresh() so the page is read again. The provider page shares one chosen-group holder, the
 * loaded groups and the sorted model list across chip clicks (onGroupClick) and the fetch panel
 * (onPanelClick). The auxiliary page keeps the latest payload in a Ref that each save replaces and
 * that the redrawn list reads.
 */
package com.dorverel.hermesandroid

import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// The models pages: models with the server default and context limits, provider groups with their
// models and custom models, fetching a provider's models from its base URL, and auxiliary models.

fun MainActivity.renderModels(root: LinearLayout) {
    val list = Ui.v(this, 0)
    root.addView(Ui.caption(this, "服务端可用的模型。默认模型用于新对话；上下文长度可按模型单独设置。"))
    root.addView(list, lp(8))
    list.addView(Ui.caption(this, "加载中..."))
    val auth = store.auth
    // Models and config are fetched in one call, so the page renders only when both arrive;
    // optJSONObject gives null when the config has no "model" object.
    run("加载模型", { api.fetchModels(auth) to api.fetchConfig(auth).optJSONObject("model") }, { error ->
        list.removeAllViews()
        list.addView(emptyCard("模型加载失败", error.message.orEmpty()))
    }) { (models, default) ->
        list.removeAllViews()
        // With no default object, or with missing fields, both parts become empty strings before
        // they are joined into an ID.
        val defaultId = HermesApi.compositeId(default?.optString("provider").orEmpty(), default?.optString("default").orEmpty())
        val summary = Ui.v(this, 0)
        summary.addView(bold(Ui.body(this, "服务端默认模型", Ui.TEXT, 16f)))
        // When no listed model matches the default ID, the raw ID is shown instead of a label.
        summary.addView(meta("当前默认", models.firstOrNull { it.id == defaultId }?.label ?: defaultId), lp(4))
        summary.addView(meta("可用模型", "${models.size} 个"))
        list.addView(Ui.card(this, summary))
        // The summary card is still added first, so an empty server reads "0 个" above the empty
        // card.
        if (models.isEmpty()) list.addView(emptyCard("暂无模型", "服务端还没有配置提供商模型。"))
        models.forEach { list.addView(modelCard(it, it.id == defaultId)) }
    }
}

private fun MainActivity.modelCard(model: HermesModel, isDefault: Boolean): View {
    val body = Ui.v(this, 0)
    val title = Ui.h(this)
    // Weight 1 with zero width lets the title fill the row and pushes the default and preview
    // badges to the right edge.
    title.addView(bold(Ui.body(this, model.label, Ui.TEXT, 16f)), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    if (isDefault) title.addView(Ui.body(this, "默认", Ui.GREEN, 13f))
    if (model.preview) title.addView(Ui.body(this, " 预览", Ui.ORANGE, 13f))
    body.addView(title)
    body.addView(meta("提供商", model.provider), lp(4))
    body.addView(meta("模型 ID", model.modelId))
    // A limit of zero or less counts as unknown, and the row is left out.
    if (model.contextTokens > 0) body.addView(meta("上下文", "${model.contextTokens} tokens"))
    val actions = Ui.h(this)
    // The default model gets no set-default button, so its card holds only the context button.
    if (!isDefault) {
        val setDefault = Ui.button(this, "设为默认", true)
        setDefault.setOnClickListener {
            setButtonBusy(setDefault, true, "设置中")
            // On success the button is left busy, because refresh() replaces the card.
            run("设置默认模型", { api.setDefaultModel(store.auth, model) }, { error ->
                setButtonBusy(setDefault, false, "设为默认")
                toast(error.message.orEmpty())
            }) {
                toast("已设为默认：${model.label}")
                refresh()
            }
        }
        addWeightedButton(actions, setDefault)
    }
    val context = Ui.button(this, "上下文")
    context.setOnClickListener { showModelContext(model) }
    addWeightedButton(actions, context)
    body.addView(actions, lp(10))
    return Ui.card(this, body)
}

/** Reads the context limit stored for the model (none stored is shown as such) and saves a new one. */
private fun MainActivity.showModelContext(model: HermesModel) {
    showBottomSheet("上下文长度", model.label) { _, body ->
        val status = Ui.caption(this, "读取中...")
        val input = Ui.input(this, "上下文长度（tokens）")
        val save = Ui.button(this, "保存", true)
        body.addView(status)
        body.addView(input, lp(10))
        body.addView(save, lp(12))
        val auth = store.auth
        // A null answer means no limit is stored for this model; the input then stays empty.
        run("读取上下文长度", { api.fetchModelContext(auth, model.provider, model.modelId) }, { error ->
            status.text = error.message
        }) { stored: HermesModelContext? ->
            status.text = if (stored == null) "未单独设置，使用服务端默认" else "已设置 ${stored.contextLimit} tokens"
            if (stored != null) input.setText(stored.contextLimit.toString())
        }
        save.setOnClickListener {
            // toIntOrNull rejects text that is not a number or is too large for Int; " 32000 "
            // becomes 32000, while "0" and "-5" fail the check below.
            val limit = input.text.toString().trim().toIntOrNull()
            if (limit == null || limit <= 0) {
                status.text = "上下文长度必须是正整数"
                return@setOnClickListener
            }
            setButtonBusy(save, true, "保存中")
            run("保存上下文长度", { api.setModelContext(auth, model.provider, model.modelId, limit) }, { error ->
                setButtonBusy(save, false, "保存")
                status.text = error.message
            }) { saved ->
                setButtonBusy(save, false, "保存")
                status.text = "已保存 ${saved.contextLimit} tokens"
            }
        }
    }
}

fun MainActivity.renderProviders(root: LinearLayout) {
    val refreshCache = Ui.button(this, "刷新模型缓存")
    val chips = Ui.h(this)
    val detail = Ui.v(this, 0)
    val models = Ui.v(this, 0)
    val panel = Ui.v(this, 0)
    root.addView(Ui.caption(this, "提供商和它们的模型。刷新缓存会让服务端重新向提供商读取模型列表。"))
    root.addView(refreshCache, lp(10))
    // The chips sit inside a sideways scroll, so many providers do not wrap.
    root.addView(HorizontalScrollView(this).apply { addView(chips) }, lp(10))
    root.addView(detail, lp(8))
    root.addView(models)
    root.addView(panel)
    detail.addView(Ui.caption(this, "加载中..."))
    refreshCache.setOnClickListener {
        setButtonBusy(refreshCache, true, "刷新中")
        run("刷新模型缓存", { api.refreshProviderModelCache(store.auth) }, { error ->
            setButtonBusy(refreshCache, false, "刷新模型缓存")
            toast(error.message.orEmpty())
        }) {
            toast("模型缓存已刷新")
            refresh()
        }
    }
    // These three are shared by every chip's listener and by the fetch panel; groups is filled
    // only after loading, and listeners look a group up in it by provider.
    val chosen = Ref.ObjectRef<HermesProviderGroup?>()
    val groups = mutableListOf<HermesProviderGroup>()
    val shown = mutableListOf<String>()
    run("加载提供商", { api.fetchProviderGroups(store.auth) }, { error ->
        detail.removeAllViews()
        detail.addView(emptyCard("提供商加载失败", error.message.orEmpty()))
    }) { loaded ->
        detail.removeAllViews()
        if (loaded.isEmpty()) detail.addView(emptyCard("暂无提供商", "服务端还没有配置模型提供商。"))
        groups += loaded
        loaded.forEach { group ->
            val chip = Ui.button(this, group.label)
            // The tag is the provider ID; onGroupClick restyles chips by it and findViewWithTag
            // below finds the chip to click.
            chip.tag = group.provider
            chip.setOnClickListener(
                MainActivityGroupClickListener(chosen, group.provider, chips, this, groups, models, shown, detail, panel)
            )
            chips.addView(chip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, dp(6), 0) })
        }
        // The provider chosen last time (modelsProvider) is reopened if it is still listed, else
        // the first group; performClick runs the same path a tap would.
        val first = loaded.firstOrNull { it.provider == modelsProvider } ?: loaded.firstOrNull()
        if (first != null) chips.findViewWithTag<View>(first.provider).performClick()
    }
}

/**
 * A provider chip: groupHolder takes the chosen group, chipContainer holds the chips, groups the
 * groups, shownModels the chosen group's models sorted, modelList their rows, detailContainer the
 * group's card, panelContainer its fetch-models panel.
 */
fun MainActivity.Companion.onGroupClick(
    groupHolder: Ref.ObjectRef<*>,
    provider: String,
    chipContainer: LinearLayout,
    activity: MainActivity,
    groups: MutableList<*>,
    modelList: LinearLayout,
    shownModels: MutableList<*>,
    detailContainer: LinearLayout,
    panelContainer: LinearLayout,
    view: View?,
) {
    // A provider not found in groups leaves the page and the holders unchanged.
    val group = groups.filterIsInstance<HermesProviderGroup>().firstOrNull { it.provider == provider } ?: return
    @Suppress("UNCHECKED_CAST")
    (groupHolder as Ref.ObjectRef<Any?>).element = group
    activity.modelsProvider = provider
    // Children that are not TextViews are skipped; each chip is a Button, which is a TextView, and
    // is drawn as chosen only when its tag equals the provider.
    for (index in 0 until chipContainer.childCount) {
        val chip = chipContainer.getChildAt(index) as? TextView ?: continue
        val on = chip.tag == provider
        chip.setTextColor(if (on) Color.WHITE else Ui.TEXT)
        chip.background = if (on) Ui.rounded(Ui.ACCENT, activity.dp(12)) else Ui.rounded(Ui.SURFACE, activity.dp(12), Ui.BORDER)
    }
    @Suppress("UNCHECKED_CAST")
    val sorted = shownModels as MutableList<String>
    // The shared list is cleared and refilled in place, so every holder of it sees the chosen
    // group's sorted models.
    sorted.clear()
    sorted += group.models.sortedWith(ModelIdComparator())
    detailContainer.removeAllViews()
    detailContainer.addView(activity.providerCard(group))
    modelList.removeAllViews()
    val rows = Ui.v(activity, 0)
    rows.addView(activity.bold(Ui.body(activity, "模型（${sorted.size}）", Ui.TEXT, 16f)))
    if (sorted.isEmpty()) rows.addView(Ui.caption(activity, "这个提供商还没有模型。"))
    sorted.forEach { rows.addView(activity.providerModelRow(group, it), activity.lp(6)) }
    modelList.addView(Ui.card(activity, rows))
    panelContainer.removeAllViews()
    // The panel gets the holder itself, not this group, so a fetch answer is compared against
    // whichever group is chosen when it arrives.
    panelContainer.addView(activity.fetchModelsPanel(groupHolder, group))
}

private fun MainActivity.providerCard(group: HermesProviderGroup): View {
    val body = Ui.v(this, 0)
    body.addView(bold(Ui.body(this, group.label, Ui.TEXT, 17f)))
    body.addView(meta("提供商", group.provider), lp(4))
    body.addView(meta("Base URL", group.baseUrl))
    body.addView(meta("类型", if (group.builtin) "内置" else "自定义"))
    val add = Ui.button(this, "添加自定义模型", true)
    add.setOnClickListener { showAddCustomModel(group) }
    body.addView(add, lp(10))
    return Ui.card(this, body)
}

private fun MainActivity.providerModelRow(group: HermesProviderGroup, model: String): View {
    val row = Ui.h(this)
    row.addView(Ui.body(this, model, Ui.TEXT, 15f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    val remove = Ui.button(this, "删除")
    // Each model row can remove that model; on success the page is read again and the button stays
    // busy.
    remove.setOnClickListener {
        setButtonBusy(remove, true, "删除中")
        run("删除自定义模型", { api.removeCustomModel(store.auth, group.provider, model) }, { error ->
            setButtonBusy(remove, false, "删除")
            toast(error.message.orEmpty())
        }) {
            toast("已删除 $model")
            refresh()
        }
    }
    row.addView(remove)
    return row
}

/** Adds the model to the provider, then shows the page read again. */
private fun MainActivity.addCustomModel(provider: String, model: String, button: Button, failure: (String) -> Unit, done: () -> Unit = {}) {
    // On failure the button is reset and failure gets the message, empty when the error has none;
    // on success done runs before the toast and refresh().
    setButtonBusy(button, true, "添加中")
    run("添加自定义模型", { api.addCustomModel(store.auth, provider, model) }, { error ->
        setButtonBusy(button, false, "添加")
        failure(error.message.orEmpty())
    }) {
        done()
        toast("已添加 $model")
        refresh()
    }
}

private fun MainActivity.showAddCustomModel(group: HermesProviderGroup) {
    // The sheet stays open on failure, showing the message in the red status line.
    showBottomSheet("添加自定义模型", group.label) { dialog, body ->
        val model = Ui.input(this, "模型 ID")
        val status = Ui.caption(this, "")
        status.setTextColor(Ui.RED)
        val add = Ui.button(this, "添加", true)
        body.addView(model)
        body.addView(status, lp(6))
        body.addView(add, lp(10))
        add.setOnClickListener {
            val id = model.text.toString().trim()
            if (id.isBlank()) {
                status.text = "请输入模型 ID"
                return@setOnClickListener
            }
            // dismiss is passed as done, so the sheet closes only after the model is added.
            addCustomModel(group.provider, id, add, { status.text = it }) { dialog.dismiss() }
        }
    }
}

/** Name, provider ID, base URL and key for fetchProviderModels; the last input filters the list. */
private fun MainActivity.fetchModelsPanel(groupHolder: Ref.ObjectRef<*>, group: HermesProviderGroup): View {
    val body = Ui.v(this, 0)
    body.addView(bold(Ui.body(this, "从 Base URL 获取模型", Ui.TEXT, 16f)))
    body.addView(Ui.caption(this, "用 Base URL 和 API Key 列出提供商的模型，可添加为自定义模型。"), lp(4))
    // Name, provider ID and base URL start from the chosen group; the key and filter start empty.
    val name = Ui.input(this, "名称").apply { setText(group.label) }
    val provider = Ui.input(this, "提供商 ID").apply { setText(group.provider) }
    val baseUrl = Ui.input(this, "Base URL").apply { setText(group.baseUrl) }
    val key = Ui.input(this, "API Key", true)
    val filter = Ui.input(this, "筛选模型（可留空）")
    listOf(name, provider, baseUrl, key, filter).forEach { body.addView(it, lp(8)) }
    val fetch = Ui.button(this, "获取模型", true)
    val status = Ui.caption(this, "")
    status.setTextColor(Ui.RED)
    val count = Ui.caption(this, "")
    val list = Ui.v(this, 0)
    // The listener keeps the views, not their text, so edits made before tapping are what get
    // sent.
    fetch.setOnClickListener(MainActivityPanelClickListener(groupHolder, name, list, status, count, this, provider, baseUrl, key, filter))
    body.addView(fetch, lp(10))
    body.addView(status, lp(6))
    body.addView(count)
    body.addView(list, lp(4))
    return Ui.card(this, body)
}

/**
 * The fetch-models panel: groupHolder carries the chosen group (its models show as present);
 * filterInput filters the models fetched.
 */
fun MainActivity.Companion.onPanelClick(
    groupHolder: Ref.ObjectRef<*>,
    nameInput: EditText,
    listContainer: LinearLayout,
    statusView: TextView,
    countView: TextView,
    activity: MainActivity,
    providerInput: EditText,
    baseUrlInput: EditText,
    apiKeyInput: EditText,
    filterInput: EditText,
    view: View?,
) {
    // The provider ID may be blank; only the base URL is required.
    val provider = providerInput.text.toString().trim()
    val baseUrl = baseUrlInput.text.toString().trim()
    if (baseUrl.isBlank()) {
        statusView.text = "请输入 Base URL"
        return
    }
    // view is the tapped button; if it is not a Button, the busy state is simply skipped.
    val button = view as? Button
    button?.let { activity.setButtonBusy(it, true, "获取中") }
    statusView.text = ""
    val auth = activity.store.auth
    activity.run("获取提供商模型", {
        // Name and key are read inside the call, so they are read when the call runs.
        activity.api.fetchProviderModels(auth, provider, nameInput.text.toString().trim(), baseUrl, apiKeyInput.text.toString().trim())
    }, { error ->
        button?.let { activity.setButtonBusy(it, false, "获取模型") }
        statusView.text = error.message
    }) { models ->
        button?.let { activity.setButtonBusy(it, false, "获取模型") }
        val query = filterInput.text.toString().trim()
        // Models are sorted, then filtered; a blank query matches every model, since any string
        // contains "". With 40 models and 5 matching "gpt", the count reads "共 40 个模型，筛选后 5 个".
        val shown = models.sortedWith(ModelIdComparator()).filter { it.contains(query, ignoreCase = true) }
        countView.text = "共 ${models.size} 个模型" + if (query.isBlank()) "" else "，筛选后 ${shown.size} 个"
        // Models count as present only when the chosen group's provider equals the typed provider
        // ID; after changing the ID, every row gets an add button.
        val present = (groupHolder.element as? HermesProviderGroup)?.takeIf { it.provider == provider }?.models.orEmpty()
        listContainer.removeAllViews()
        shown.forEach { model ->
            val row = Ui.h(activity)
            row.addView(Ui.body(activity, model, Ui.TEXT, 15f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (model in present) {
                row.addView(Ui.caption(activity, "已有"))
            } else {
                val add = Ui.button(activity, "添加")
                // Failures here go to a toast, and there is no done step; on success refresh()
                // reads the page again.
                add.setOnClickListener { activity.addCustomModel(provider, model, add, { activity.toast(it) }) }
                row.addView(add)
            }
            listContainer.addView(row, activity.lp(6))
        }
    }
}

fun MainActivity.renderAuxiliaryModels(root: LinearLayout) {
    val list = Ui.v(this, 0)
    root.addView(Ui.caption(this, "辅助任务使用的模型。提供商为 auto 时由服务端自动选择；超时留空用任务默认值。"))
    root.addView(list, lp(8))
    list.addView(Ui.caption(this, "加载中..."))
    run("加载辅助模型", { api.fetchAuxiliaryModels(store.auth) }, { error ->
        list.removeAllViews()
        list.addView(emptyCard("辅助模型加载失败", error.message.orEmpty()))
    }) { payload ->
        val payloadHolder = Ref.ObjectRef<HermesAuxiliaryPayload>()
        payloadHolder.element = payload
        auxiliaryList(list, payload, payloadHolder)
    }
}

/** The tasks come from the fetched payload; their settings from payloadHolder, which each save updates. */
private fun MainActivity.auxiliaryList(list: LinearLayout, payload: HermesAuxiliaryPayload, payloadHolder: Ref.ObjectRef<HermesAuxiliaryPayload>) {
    list.removeAllViews()
    if (payload.tasks.isEmpty()) list.addView(emptyCard("暂无辅助任务", "服务端没有列出辅助任务。"))
    payload.tasks.forEach { task ->
        val settings = payloadHolder.element.settings[task.key] ?: HermesAuxiliarySettings()
        val body = Ui.v(this, 0)
        body.addView(bold(Ui.body(this, task.label, Ui.TEXT, 16f)))
        body.addView(meta("提供商", settings.provider), lp(4))
        body.addView(meta("模型", settings.model.ifBlank { "默认" }))
        body.addView(meta("超时", seconds(settings.timeout, task.defaultTimeout)))
        body.addView(meta("下载超时", seconds(settings.downloadTimeout, task.defaultDownloadTimeout)))
        settings.extraBody?.let { body.addView(meta("extra_body", it.toString())) }
        // Each card opens its task's sheet with the same payload and holder that drew the list.
        list.addView(Ui.card(this, body).apply { setOnClickListener { showAuxiliaryTask(list, payload, task, payloadHolder) } })
    }
}

/**
 * A value wins over the default: seconds(30, 60) gives "30 秒", seconds(0, 60) gives "默认 60 秒", and
 * seconds(0, 0) gives "默认".
 */
private fun seconds(value: Int, default: Int): String = when {
    value > 0 -> "$value 秒"
    default > 0 -> "默认 $default 秒"
    else -> "默认"
}

private fun MainActivity.showAuxiliaryTask(
    list: LinearLayout,
    payload: HermesAuxiliaryPayload,
    task: HermesAuxiliaryTask,
    payloadHolder: Ref.ObjectRef<HermesAuxiliaryPayload>,
) {
    val settings = payloadHolder.element.settings[task.key] ?: HermesAuxiliarySettings()
    showBottomSheet(task.label, task.key) { dialog, body ->
        val provider = Ui.input(this, "提供商（auto 为自动）").apply { setText(settings.provider) }
        val model = Ui.input(this, "模型（留空用默认）").apply { setText(settings.model) }
        // seconds(0, …) puts the task default into the hint, since an empty input means the
        // default.
        val timeout = Ui.input(this, "超时秒数（${seconds(0, task.defaultTimeout)}）")
        val download = Ui.input(this, "下载超时秒数（${seconds(0, task.defaultDownloadTimeout)}）")
        // Zero is left as an empty input, matching the save, which reads an empty input as 0.
        if (settings.timeout > 0) timeout.setText(settings.timeout.toString())
        if (settings.downloadTimeout > 0) download.setText(settings.downloadTimeout.toString())
        val extra = Ui.input(this, "extra_body JSON（可留空）")
        extra.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        extra.minLines = 3
        // The stored JSON is shown indented by two spaces so it can be edited.
        settings.extraBody?.let { extra.setText(it.toString(2)) }
        listOf(provider, model, timeout, download, extra).forEach { body.addView(it, lp(8)) }
        val save = Ui.button(this, "保存", true)
        save.setOnClickListener(
            MainActivityAuxiliaryTaskClickListener(
                timeout, extra, this, download, payload, task, provider, model, save, payloadHolder,
                AuxiliarySaved(this, dialog, list, payload, payloadHolder),
            )
        )
        body.addView(save, lp(12))
    }
}

/** After a save: closes the sheet and redraws the tasks with the saved settings. */
private class AuxiliarySaved(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val list: LinearLayout,
    private val payload: HermesAuxiliaryPayload,
    private val payloadHolder: Ref.ObjectRef<HermesAuxiliaryPayload>,
) : Function0<Unit> {
    override fun invoke() {
        // Closes first, then redraws from payloadHolder, which onAuxiliaryTaskClick has already
        // updated.
        dialog.dismiss()
        activity.auxiliaryList(list, payload, payloadHolder)
    }
}

/**
 * Saves one task's settings with the others held. The save answer has no tasks, so payloadHolder
 * gets the fetched payload's tasks with the saved settings.
 */
fun MainActivity.Companion.onAuxiliaryTaskClick(
    timeoutInput: EditText,
    extraBodyInput: EditText,
    activity: MainActivity,
    downloadTimeoutInput: EditText,
    payload: HermesAuxiliaryPayload,
    task: HermesAuxiliaryTask,
    providerInput: EditText,
    modelInput: EditText,
    saveButton: Button,
    payloadHolder: Ref.ObjectRef<*>,
    onSave: Function0<*>,
    view: View?,
) {
    // An empty input becomes 0 (use the default), "15" becomes 15, and "-3" or "abc" become null,
    // which stops the save with a toast.
    fun secondsIn(input: EditText): Int? = input.text.toString().trim().let { if (it.isEmpty()) 0 else it.toIntOrNull()?.takeIf { n -> n >= 0 } }
    val timeout = secondsIn(timeoutInput) ?: return activity.toast("超时必须是不小于 0 的整数秒")
    val downloadTimeout = secondsIn(downloadTimeoutInput) ?: return activity.toast("下载超时必须是不小于 0 的整数秒")
    val extraText = extraBodyInput.text.toString().trim()
    // Empty text clears extra_body (null); text that JSONObject cannot parse as an object, such as
    // "[1]", stops the save.
    val extraBody = if (extraText.isEmpty()) null else runCatching { JSONObject(extraText) }.getOrNull()
        ?: return activity.toast("extra_body 必须是 JSON 对象")
    @Suppress("UNCHECKED_CAST")
    val current = payloadHolder as Ref.ObjectRef<HermesAuxiliaryPayload?>
    // The copy starts from the latest saved settings (the fetched ones if the holder is null), so
    // every other task is sent back unchanged; LinkedHashMap keeps their order.
    val settings = LinkedHashMap((current.element ?: payload).settings)
    settings[task.key] = HermesAuxiliarySettings(
        provider = providerInput.text.toString().trim(),
        model = modelInput.text.toString().trim(),
        timeout = timeout,
        downloadTimeout = downloadTimeout,
        extraBody = extraBody,
    )
    activity.setButtonBusy(saveButton, true, "保存中")
    activity.run("保存辅助模型", { activity.api.saveAuxiliaryModels(activity.store.auth, settings) }, { error ->
        activity.setButtonBusy(saveButton, false, "保存")
        activity.toast(error.message.orEmpty())
    }) { saved ->
        current.element = HermesAuxiliaryPayload(payload.tasks, saved.settings)
        activity.toast("已保存 ${task.label}")
        onSave.invoke()
    }
}
