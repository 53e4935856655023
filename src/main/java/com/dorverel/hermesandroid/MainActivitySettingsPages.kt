/*
 * Builds the settings tab on the given root as a column of cards: server status, theme, memory and
 * compression config, app update, and a logout button. The status card and the config cards each
 * start with a loading caption. Each then makes a request through MainActivity.run, which takes a
 * failure callback and a success callback, and puts the result or an error card in place of the
 * caption. The save and update buttons use the same run pattern. Before each request they switch
 * to a busy label, and on failure they show the message in a line of their own card.
 */
package com.dorverel.hermesandroid

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.json.JSONObject

/** The settings tab: server status, theme, memory and compression config, app update, log out. */
fun MainActivity.renderSettings(root: LinearLayout) {
    root.addView(Ui.sectionTitle(this, "服务器"))
    // The container is added to root before it is filled, so its caption and later result sit
    // between the server title and the theme section.
    val status = Ui.v(this, 0)
    root.addView(status)
    renderServerStatus(status)
    root.addView(Ui.sectionTitle(this, "主题"))
    root.addView(themeCard())
    root.addView(Ui.sectionTitle(this, "记忆与压缩"))
    // Added empty first for the same reason, so both config cards land between the memory title
    // and the update section.
    val config = Ui.v(this, 0)
    root.addView(config)
    renderMemoryAndCompression(config)
    root.addView(Ui.sectionTitle(this, "应用更新"))
    root.addView(updateCard())
    val logout = Ui.button(this, "退出登录")
    logout.setTextColor(Ui.RED)
    logout.setOnClickListener { logout() }
    root.addView(logout, lp(14))
}

/**
 * Only these keys get a localized label; any other key in the status answer is shown under its raw
 * name.
 */
private val STATUS_LABELS = mapOf(
    "ok" to "正常",
    "authenticated" to "已认证",
    "username" to "用户",
    "profile" to "Profile",
    "version" to "服务端版本",
    "uptime_seconds" to "运行时长（秒）",
    "started_at" to "启动时间",
)

/** What the server says of itself, one line per field of its status answer. */
private fun MainActivity.renderServerStatus(box: LinearLayout) {
    // Placeholder; both callbacks call removeAllViews first, so it is replaced by the result
    // rather than left above it.
    box.addView(Ui.caption(this, "加载中..."))
    // If the failure has no message, the fixed fallback text is shown instead.
    run("读取服务器状态", { api.fetchSimple(store.auth, "/api/auth/status") }, { error ->
        box.removeAllViews()
        box.addView(emptyCard("服务器状态读取失败", error.message ?: "无法连接服务器"))
    }) { status ->
        box.removeAllViews()
        val body = Ui.v(this, 0)
        val top = Ui.h(this)
        // Zero width with weight 1 lets the server address take the free width of the row, which
        // pushes the online badge to the right edge.
        top.addView(bold(Ui.body(this, api.normalizeServer(store.auth.server), Ui.TEXT, 16f)), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The badge is added whenever the request succeeds; no field of the answer decides it.
        top.addView(bold(Ui.body(this, "在线", Ui.GREEN, 13f)))
        body.addView(top)
        // An answer that is not a JSON object, such as an array or a bare value, becomes one 状态
        // line holding its toString.
        if (status is JSONObject) {
            // Lines follow JSONObject's own key order, not the order of STATUS_LABELS.
            status.keys().forEach { key ->
                val value = when (val raw = status.opt(key)) {
                    // For example, {"ok":true,"uptime_seconds":42,"profile":null} gives the lines
                    // 正常 是, 运行时长（秒） 42 and Profile with an empty value.
                    true -> "是"
                    false -> "否"
                    JSONObject.NULL, null -> ""
                    else -> raw.toString()
                }
                body.addView(meta(STATUS_LABELS[key] ?: key, value), lp(4))
            }
        } else {
            body.addView(meta("状态", status.toString()), lp(4))
        }
        box.addView(Ui.card(this, body))
    }
}

/**
 * Theme mode kept in the store; choosing one reloads the palette and rebuilds the shell (its header
 * and tab bar are painted when built), which shows this tab again.
 */
private fun MainActivity.themeCard(): View {
    val body = Ui.v(this, 0)
    body.addView(Ui.caption(this, "界面颜色跟随系统，或固定为浅色 / 深色。"))
    val row = Ui.h(this)
    // The button whose mode equals the stored value is made primary, so at most one of the three
    // is highlighted; a stored value that matches none highlights none.
    val current = store.getThemeMode()
    listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色").forEach { (mode, label) ->
        val button = Ui.button(this, label, mode == current)
        // enterApp comes after applyTheme because the Ui builders copy colours when a view is
        // created, so only views built after the palette changes show it.
        button.setOnClickListener {
            store.setThemeMode(mode)
            applyTheme()
            enterApp()
        }
        addWeightedButton(row, button)
    }
    body.addView(row, lp(10))
    return Ui.card(this, body)
}

private fun MainActivity.renderMemoryAndCompression(box: LinearLayout) {
    box.addView(Ui.caption(this, "加载中..."))
    // One fetch feeds both cards; if it fails, only the single error card is shown and neither
    // card appears.
    run("读取配置", { api.fetchConfig(store.auth) }, { error ->
        box.removeAllViews()
        box.addView(emptyCard("配置读取失败", error.message ?: "服务端没有返回配置"))
    }) { config ->
        box.removeAllViews()
        // Keys the server leaves out take the data classes' defaults.
        val memory = config.optJSONObject("memory") ?: JSONObject()
        // org.json's opt getters also return the default when a value is present but cannot be
        // converted, for example a memory_char_limit of "abc".
        val memoryDefaults = HermesMemoryConfig()
        // The arguments are positional, so their order must match HermesMemoryConfig's parameters:
        // memory enabled, profile enabled, memory limit, user limit.
        box.addView(memoryCard(HermesMemoryConfig(
            memory.optBoolean("memory_enabled", memoryDefaults.memoryEnabled),
            memory.optBoolean("user_profile_enabled", memoryDefaults.userProfileEnabled),
            memory.optInt("memory_char_limit", memoryDefaults.memoryCharLimit),
            memory.optInt("user_char_limit", memoryDefaults.userCharLimit),
        )))
        val compression = config.optJSONObject("compression") ?: JSONObject()
        val compressionDefaults = HermesCompressionConfig()
        box.addView(compressionCard(HermesCompressionConfig(
            compression.optBoolean("enabled", compressionDefaults.enabled),
            compression.optDouble("threshold", compressionDefaults.threshold),
            compression.optDouble("target_ratio", compressionDefaults.targetRatio),
            compression.optInt("protect_last_n", compressionDefaults.protectLastN),
            compression.optInt("protect_first_n", compressionDefaults.protectFirstN),
        )))
    }
}

private fun MainActivity.memoryCard(memory: HermesMemoryConfig): View {
    val body = Ui.v(this, 0)
    body.addView(bold(Ui.body(this, "记忆", Ui.TEXT, 16f)))
    // The switch and input views are kept so that the save handler reads what is on screen at
    // click time, not the values this card was built with.
    val enabled = settingSwitch(body, "启用记忆", memory.memoryEnabled)
    val profile = settingSwitch(body, "启用用户画像", memory.userProfileEnabled)
    val memoryLimit = settingInput(body, "记忆字符上限", memory.memoryCharLimit.toString())
    val userLimit = settingInput(body, "用户画像字符上限", memory.userCharLimit.toString())
    val error = errorLine(body)
    val save = Ui.button(this, "保存记忆设置", true)
    body.addView(save, lp(10))
    save.setOnClickListener {
        // Trimmed text that is blank, has a decimal part or lies outside the Int range gives null;
        // for example, " 2200 " parses to 2200 but "2200.5" fails.
        val memoryChars = memoryLimit.text.toString().trim().toIntOrNull()
        val userChars = userLimit.text.toString().trim().toIntOrNull()
        if (memoryChars == null || userChars == null) {
            // Only one message is shown at a time; when both fields are invalid, the memory limit
            // message is the one shown.
            error.text = if (memoryChars == null) "记忆字符上限必须是整数" else "用户画像字符上限必须是整数"
            return@setOnClickListener
        }
        // The JSON keys written below are the same ones renderMemoryAndCompression reads, so a
        // saved value comes back into the same field after the reload.
        val values = HermesMemoryConfig(enabled.isChecked, profile.isChecked, memoryChars, userChars)
        saveConfigSection(save, "保存记忆设置", error, "memory", JSONObject()
            .put("memory_enabled", values.memoryEnabled)
            .put("user_profile_enabled", values.userProfileEnabled)
            .put("memory_char_limit", values.memoryCharLimit)
            .put("user_char_limit", values.userCharLimit))
    }
    return Ui.card(this, body)
}

private fun MainActivity.compressionCard(compression: HermesCompressionConfig): View {
    val body = Ui.v(this, 0)
    body.addView(bold(Ui.body(this, "上下文压缩", Ui.TEXT, 16f)))
    val enabled = settingSwitch(body, "启用压缩", compression.enabled)
    // Doubles use Kotlin's toString, so a stored threshold of 1 appears as 1.0 and 0.5 as 0.5.
    val threshold = settingInput(body, "压缩阈值", compression.threshold.toString())
    val ratio = settingInput(body, "目标比例", compression.targetRatio.toString())
    val last = settingInput(body, "保留最近消息数", compression.protectLastN.toString())
    val first = settingInput(body, "保留开头消息数", compression.protectFirstN.toString())
    val error = errorLine(body)
    val save = Ui.button(this, "保存压缩设置", true)
    body.addView(save, lp(10))
    save.setOnClickListener {
        // Threshold and ratio accept any decimal text, so "1" becomes 1.0; the two message counts
        // must be whole numbers.
        val thresholdValue = threshold.text.toString().trim().toDoubleOrNull()
        val ratioValue = ratio.text.toString().trim().toDoubleOrNull()
        val lastValue = last.text.toString().trim().toIntOrNull()
        val firstValue = first.text.toString().trim().toIntOrNull()
        if (thresholdValue == null || ratioValue == null || lastValue == null || firstValue == null) {
            // The branches test the fields from top to bottom, so the message names the first
            // invalid field on the card.
            error.text = when {
                thresholdValue == null -> "压缩阈值必须是数字"
                ratioValue == null -> "目标比例必须是数字"
                lastValue == null -> "保留最近消息数必须是整数"
                else -> "保留开头消息数必须是整数"
            }
            return@setOnClickListener
        }
        val values = HermesCompressionConfig(enabled.isChecked, thresholdValue, ratioValue, lastValue, firstValue)
        saveConfigSection(save, "保存压缩设置", error, "compression", JSONObject()
            .put("enabled", values.enabled)
            .put("threshold", values.threshold)
            .put("target_ratio", values.targetRatio)
            .put("protect_last_n", values.protectLastN)
            .put("protect_first_n", values.protectFirstN))
    }
    return Ui.card(this, body)
}

/** Saves one config section; the page is read again so it shows what the server kept. */
private fun MainActivity.saveConfigSection(button: Button, label: String, error: TextView, section: String, values: JSONObject) {
    // Clears any earlier message so it is not left next to a new attempt.
    error.text = ""
    // Only the failure path restores the button's label; on success the button stays busy, and
    // refresh is called instead.
    setButtonBusy(button, true, "保存中")
    run("保存配置", { api.saveSection(store.auth, section, values) }, { failure ->
        setButtonBusy(button, false, label)
        // A failure without a message leaves the error line blank.
        error.text = failure.message
    }) {
        toast("已保存")
        refresh()
    }
}

/**
 * more.channelSwitch returns both the row and its Switch; only the row is added here, and the
 * Switch is returned so it can be read on save.
 */
private fun MainActivity.settingSwitch(body: LinearLayout, title: String, checked: Boolean): Switch {
    val (row, toggle) = more.channelSwitch(title, checked)
    body.addView(row, lp(4))
    return toggle
}

/**
 * The title is used twice, as the caption above the field and as its hint, so the field can be
 * found by its label.
 */
private fun MainActivity.settingInput(body: LinearLayout, title: String, value: String): EditText {
    body.addView(Ui.caption(this, title), lp(8))
    val input = Ui.input(this, title)
    input.setText(value)
    body.addView(input, lp(4))
    return input
}

/**
 * Starts with empty text; validation and save failures write their message into it later.
 */
private fun MainActivity.errorLine(body: LinearLayout): TextView {
    val error = Ui.caption(this, "")
    error.setTextColor(Ui.RED)
    body.addView(error, lp(6))
    return error
}

/** The installed version and the update check against the update server. */
private fun MainActivity.updateCard(): View {
    // Reads this app's own package info; longVersionCode is narrowed to Int, both for the label
    // and for the update check.
    val info = packageManager.getPackageInfo(packageName, 0)
    val versionCode = info.longVersionCode.toInt()
    val body = Ui.v(this, 0)
    // versionName may be null; orEmpty turns it into an empty string, so a version code of 12 with
    // no name shows as （12）.
    body.addView(meta("当前版本", "${info.versionName.orEmpty()}（$versionCode）"))
    val result = Ui.caption(this, "")
    body.addView(result, lp(4))
    val check = Ui.button(this, "检查更新", true)
    body.addView(check, lp(10))
    check.setOnClickListener {
        setButtonBusy(check, true, "检查中")
        // A new client is created on each click, and the installed code is passed along; whether a
        // newer build exists comes back as hasUpdate.
        run("检查更新", { AppUpdateClient().check(versionCode = versionCode) }, { error ->
            setButtonBusy(check, false, "检查更新")
            result.setTextColor(Ui.RED)
            result.text = error.message
        }) { update ->
            setButtonBusy(check, false, "检查更新")
            // The colour is reset on success because an earlier failure may have turned this line
            // red.
            result.setTextColor(Ui.MUTED)
            val latest = update.latest
            // hasUpdate alone is not enough; a response without latest details takes the else
            // branch and shows the server message or the up-to-date text.
            if (update.hasUpdate && latest != null) {
                result.text = "发现新版本 ${latest.versionName}（${latest.versionCode}）"
                showUpdate(update, latest)
            } else {
                result.text = update.message.ifBlank { "已是最新版本" }
            }
        }
    }
    return Ui.card(this, body)
}

/** A new version: a sheet, or for a forced update a dialog without close that back can't cancel. */
private fun MainActivity.showUpdate(update: AppUpdateResponse, latest: AppUpdateLatest) {
    // One lambda fills both the sheet and the forced dialog, so both show the same details. The
    // size line appears only for a positive fileSize, in raw bytes, and the link and the button
    // open the same URL.
    val fill = { body: LinearLayout ->
        body.addView(meta("版本", "${latest.versionName}（${latest.versionCode}）"))
        if (latest.fileSize > 0) body.addView(meta("大小", "${latest.fileSize} 字节"), lp(4))
        body.addView(Ui.sectionTitle(this, "更新内容"))
        body.addView(Ui.body(this, latest.changelog.ifBlank { "—" }, Ui.TEXT, 14f))
        body.addView(Ui.sectionTitle(this, "下载地址"))
        val link = Ui.body(this, latest.downloadUrl, Ui.ACCENT, 14f)
        link.setOnClickListener { openDownload(latest.downloadUrl) }
        body.addView(link)
        val download = Ui.button(this, "下载新版本", true)
        download.setOnClickListener { openDownload(latest.downloadUrl) }
        body.addView(download, lp(12))
    }
    // Updates that are not forced use the shared bottom sheet with its normal dismissal.
    if (!update.forceUpdate) {
        showBottomSheet("发现新版本", update.message) { _, body -> fill(body) }
        return
    }
    // setCancelable(false) stops back from closing the dialog, and
    // setCanceledOnTouchOutside(false) below stops outside taps; the download button opens the
    // link but does not dismiss the dialog.
    val dialog = AlertDialog.Builder(this).setCancelable(false).create()
    val panel = Ui.v(this, 16)
    panel.background = Ui.rounded(Ui.CARD, dp(24), Ui.BORDER)
    panel.addView(bold(Ui.body(this, "必须更新", Ui.TEXT, 18f)))
    panel.addView(Ui.caption(this, update.message.ifBlank { "当前版本已停止支持，请下载新版本。" }), lp(4))
    val body = Ui.v(this, 0)
    fill(body)
    // Only the details scroll, so a long changelog scrolls inside the dialog while the title and
    // message stay in place.
    panel.addView(ScrollView(this).apply { addView(body) }, lp(12))
    dialog.setView(panel)
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
    // The window background is cleared after show(), so only the panel's rounded card is visible
    // around the content.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
}

private fun MainActivity.openDownload(url: String) {
    try {
        // Any installed app that handles ACTION_VIEW for this URI can open the link.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (error: ActivityNotFoundException) {
        toast("没有可以打开下载链接的应用：$url")
    }
}
