/*
 * Builds the devices page and redraws its list from every discovery state the server answers.
 * renderDevices lays out the action buttons and makes the first load. It keeps the page root in
 * devicesRoot so reloadDevices can rebuild the page in place. Every answer, whether from a load, a
 * scan, a pairing request or an action on a request, goes through renderDevicesState. That method
 * clears the list and draws the summary, the device cards and the request cards again. Each card's
 * buttons capture the same list, so a successful call replaces the whole list with the state it
 * returns.
 */
package com.dorverel.hermesandroid

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The devices page: devices on the network and pairing requests from them, a scan, pairing with a
// device or by its address, and the actions on a request. Every call answers the whole discovery
// state, which the page draws again.

/** Endpoint kinds in the order devices are listed, with their labels. */
private val endpointKinds = listOf("lan" to "局域网", "tailscale" to "Tailscale", "public" to "公网", "custom" to "自定义")

/** The place of an endpoint kind in the device list; kinds not known come last. */
fun MainActivity.endpointOrder(kind: String): Int =
    endpointKinds.indexOfFirst { it.first == kind }.let { if (it < 0) endpointKinds.size else it }

/** Online devices first, then by endpoint kind, then by name whatever its case. */
fun MainActivity.deviceOrder(): Comparator<HermesDeviceRow> =
    ThenByDisplayNameComparator(ThenByEndpointOrderComparator(compareByDescending<HermesDeviceRow> { it.online }, this))

fun MainActivity.renderDevices(root: LinearLayout) {
    // The root is kept so reloadDevices can rebuild this page later; reloadDevices returns early
    // while it is null.
    devicesRoot = root
    val list = Ui.v(this, 0)
    val actions = Ui.h(this)
    val scan = Ui.button(this, "扫描", true)
    val byUrl = Ui.button(this, "按地址配对")
    val reload = Ui.button(this, "刷新")
    addWeightedButton(actions, scan)
    addWeightedButton(actions, byUrl)
    addWeightedButton(actions, reload)
    root.addView(Ui.caption(this, "发现网络中的 Hermes 设备，向它们请求配对，或处理其他设备发来的配对请求。"))
    root.addView(actions, lp(10))
    root.addView(list, lp(8))
    // This placeholder stays until either load branch clears the list.
    list.addView(Ui.caption(this, "加载中..."))
    // One action object serves both the refresh button and the retry button drawn after a failed
    // load.
    val reloadPage = DevicesReloadButtonAction(this)
    reload.setOnClickListener { reloadPage.invoke() }
    byUrl.setOnClickListener { showPairingByUrl(list) }
    scan.setOnClickListener {
        // The button is marked busy before the call and restored in both branches, so a second tap
        // shows the busy state rather than a fresh label.
        setButtonBusy(scan, true, "扫描中")
        run("扫描设备", { api.scanDevices(store.auth) }, { error ->
            setButtonBusy(scan, false, "扫描")
            toast("扫描失败：" + error.message)
        }) { state ->
            setButtonBusy(scan, false, "扫描")
            renderDevicesState(list, state)
        }
    }
    // This first load replaces the list either with the state or, on failure, with an error card
    // and a retry button.
    run("加载设备", { api.fetchDevices(store.auth) }, { error ->
        list.removeAllViews()
        list.addView(emptyCard("设备加载失败", error.message ?: "当前服务端没有提供设备接口"))
        val retry = Ui.button(this, "重试")
        retry.setOnClickListener { reloadPage.invoke() }
        list.addView(retry, lp(4))
    }) { state -> renderDevicesState(list, state) }
}

/** Draws the page again into its root, while the page is still on screen. */
fun MainActivity.Companion.reloadDevices(activity: MainActivity) {
    // Nothing is drawn when no page has been built yet or its root has left the window, so late
    // calls do not draw into a page that is off screen.
    val root = activity.devicesRoot ?: return
    if (!root.isAttachedToWindow) return
    // renderDevices only appends views, so the old page must be removed first or it would be drawn
    // twice.
    root.removeAllViews()
    activity.renderDevices(root)
}

private fun MainActivity.renderDevicesState(list: LinearLayout, state: HermesDeviceDiscoveryState) {
    // Clearing first makes each state replace the previous one instead of stacking below it.
    list.removeAllViews()
    val summary = Ui.v(this, 0)
    val metrics = Ui.h(this)
    metric(metrics, "设备", state.devices.size.toString(), Ui.ACCENT)
    metric(metrics, "在线", state.devices.count { it.online }.toString(), Ui.GREEN)
    // Only requests not yet processed count as pending, whatever their inbound status.
    metric(metrics, "待处理", state.requests.count { !it.requestProcessed }.toString(), Ui.ORANGE)
    summary.addView(metrics)
    summary.addView(meta("上次扫描", state.lastScannedAt), lp(8))
    if (state.scanning) {
        summary.addView(Ui.caption(this, "正在扫描网络…").apply { setTextColor(Ui.ORANGE) }, lp(4))
        // The server scans on after answering; the page reads again until the scan ends.
        val reload = DevicesScanReloadAction(this)
        // Each drawing that still sees scanning set starts one more one-second wait, so the waits
        // stop with the first state whose scanning flag is false.
        run("等待扫描", { Thread.sleep(1000) }) { reload.invoke() }
    }
    list.addView(Ui.card(this, summary))

    list.addView(Ui.sectionTitle(this, "设备"))
    // With no devices the empty card is shown, and the forEach below adds nothing.
    if (state.devices.isEmpty()) list.addView(emptyCard("暂无设备", "点“扫描”查找网络中的 Hermes 设备，或按地址配对。"))
    state.devices.sortedWith(deviceOrder()).forEach { list.addView(deviceCard(list, it)) }

    list.addView(Ui.sectionTitle(this, "配对请求"))
    if (state.requests.isEmpty()) list.addView(emptyCard("暂无配对请求", "其他设备请求与本机配对时会显示在这里。"))
    state.requests.sortedWith(DeviceRequestProcessedComparator()).forEach { list.addView(requestCard(list, it)) }
}

private fun MainActivity.deviceCard(list: LinearLayout, device: HermesDeviceRow): View {
    val body = Ui.v(this, 0)
    body.addView(titleRow(device.displayName, if (device.online) "在线" else "离线", if (device.online) Ui.GREEN else Ui.MUTED))
    val chips = Ui.h(this)
    // The label comes from endpointKinds; an unknown kind such as "vpn" is shown as its raw text.
    chips.addView(deviceChip(endpointKinds.firstOrNull { it.first == device.endpointKind }?.second ?: device.endpointKind, Ui.ACCENT))
    // Unknown outbound statuses are shown as their raw text in the muted color.
    val (outbound, color) = when (device.outboundStatus) {
        "pending" -> "已发送请求" to Ui.ORANGE
        "approved" -> "已配对" to Ui.GREEN
        "rejected" -> "对方已拒绝" to Ui.RED
        "none" -> "未配对" to Ui.MUTED
        else -> device.outboundStatus to Ui.MUTED
    }
    chips.addView(deviceChip(outbound, color))
    body.addView(chips, lp(8))
    body.addView(meta("地址", device.endpoint), lp(6))
    body.addView(meta("系统", device.os.displayText))
    // Blank versions are dropped, so agent "1.2" with a blank Web UI version gives "Agent 1.2",
    // and two blanks give an empty value.
    val versions = listOf("Agent " to device.agentVersion, "Web UI " to device.webUiVersion).filter { it.second.isNotBlank() }
    body.addView(meta("版本", versions.joinToString(" · ") { it.first + it.second }))
    // Response time is shown only for online devices with a positive measurement.
    if (device.online && device.responseMs > 0) body.addView(meta("响应", "${device.responseMs} ms"))
    body.addView(meta("最近在线", deviceTime(device.lastSeenAt)))
    // The pairing button appears only when the device row allows a request.
    if (device.canRequestPairing) {
        val request = Ui.button(this, "请求配对", true)
        request.setOnClickListener {
            setButtonBusy(request, true, "请求中")
            run("请求配对", { api.requestDevicePairing(store.auth, device.id) }, { error ->
                setButtonBusy(request, false, "请求配对")
                toast(error.message ?: "请求配对失败")
            }) { state ->
                toast("已向 ${device.displayName} 发送配对请求")
                // On success the button is not restored, because the redraw replaces this card
                // with a new one.
                renderDevicesState(list, state)
            }
        }
        body.addView(request, lp(10))
    }
    return Ui.card(this, body)
}

private fun MainActivity.requestCard(list: LinearLayout, request: HermesDeviceRow): View {
    val body = Ui.v(this, 0)
    val (status, color) = when (request.inboundStatus) {
        "pending" -> "待处理" to Ui.ORANGE
        "approved" -> "已批准" to Ui.GREEN
        "rejected" -> "已拒绝" to Ui.RED
        "blocked" -> "已拉黑" to Ui.RED
        "none" -> "未配对" to Ui.MUTED
        else -> request.inboundStatus to Ui.MUTED
    }
    // Unknown inbound statuses are shown as their raw text in the muted color.
    body.addView(titleRow(request.displayName, status, color))
    body.addView(meta("地址", request.endpoint), lp(6))
    body.addView(meta("设备 ID", request.deviceId))
    body.addView(meta("系统", request.os.displayText))
    body.addView(meta("请求时间", deviceTime(request.requestedAt)))
    // The processed time is shown only once the request has been handled.
    if (request.requestProcessed) body.addView(meta("处理时间", deviceTime(request.updatedAt)))
    val actions = Ui.h(this)
    // Builds one button that sends the action string to updateDevicePairing; on success the
    // returned state redraws the whole list.
    fun action(label: String, action: String, done: String, primary: Boolean = false) {
        val button = Ui.button(this, label, primary)
        button.setOnClickListener {
            setButtonBusy(button, true, "处理中")
            run(label, { api.updateDevicePairing(store.auth, request.id, action) }, { error ->
                setButtonBusy(button, false, label)
                toast(error.message ?: "${label}失败")
            }) { state ->
                toast("$done ${request.displayName}")
                renderDevicesState(list, state)
            }
        }
        addWeightedButton(actions, button)
    }
    // For example, an unprocessed request that can still be blocked gets approve, reject and
    // block. A processed one that is already blocked gets unblock and delete record.
    if (!request.requestProcessed) {
        action("批准", "approve", "已批准", true)
        action("拒绝", "reject", "已拒绝")
    }
    if (request.canBlock) action("拉黑", "block", "已拉黑") else action("解除拉黑", "unblock", "已解除拉黑")
    if (request.requestProcessed) action("删除记录", "deleteHistory", "已删除请求记录")
    body.addView(actions, lp(10))
    return Ui.card(this, body)
}

/** A sheet that asks for a device's address and sends it a pairing request. */
private fun MainActivity.showPairingByUrl(list: LinearLayout) {
    showBottomSheet("按地址配对", "对方 Hermes 的地址，可带端口") { dialog, body ->
        val url = Ui.input(this, "设备地址，如 http://192.168.1.8:8642")
        val status = Ui.caption(this, "")
        status.setTextColor(Ui.RED)
        val actions = Ui.h(this)
        val send = Ui.button(this, "发送请求", true)
        val cancel = Ui.button(this, "取消")
        addWeightedButton(actions, send)
        addWeightedButton(actions, cancel)
        body.addView(url)
        body.addView(status, lp(6))
        body.addView(actions, lp(10))
        cancel.setOnClickListener { dialog.dismiss() }
        send.setOnClickListener {
            val address = url.text.toString().trim()
            // A blank address is reported in the sheet and no request is sent.
            if (address.isBlank()) {
                status.text = "请输入设备地址"
                return@setOnClickListener
            }
            // The previous error is cleared before each new attempt.
            status.text = ""
            setButtonBusy(send, true, "发送中")
            run("按地址配对", { api.requestDevicePairingByUrl(store.auth, address) }, { error ->
                setButtonBusy(send, false, "发送请求")
                // Failures are written into the sheet rather than shown as a toast, so the sheet
                // stays open for another try.
                status.text = error.message
            }) { state ->
                dialog.dismiss()
                toast("已向 $address 发送配对请求")
                renderDevicesState(list, state)
            }
        }
    }
}

/** The name on the left, its status as a chip on the right. */
private fun MainActivity.titleRow(title: String, status: String, color: Int): View {
    val row = Ui.h(this)
    // A zero width with weight 1 gives the title all the space the chip leaves, which keeps the
    // chip at the right edge.
    row.addView(bold(Ui.body(this, title, Ui.TEXT, 16f)), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    row.addView(deviceChip(status, color))
    return row
}

private fun MainActivity.deviceChip(text: String, color: Int): TextView = Ui.caption(this, text).apply {
    setTextColor(color)
    typeface = Typeface.DEFAULT_BOLD
    // The chip keeps the color's RGB and replaces its alpha with 0x1A, which is 26 of 255. For
    // example, 0xFF4CAF50 becomes 0x1A4CAF50, a faint tint of the text color.
    background = Ui.rounded((0x1A shl 24) or (color and 0x00FFFFFF), dp(10))
    setPadding(dp(8), dp(4), dp(8), dp(4))
    // The right margin spaces chips that sit side by side in one row.
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, dp(6), 0) }
}

/** Seconds since the epoch as month-day and time; none (0) stays blank, which meta shows as a dash. */
private fun deviceTime(seconds: Double): String =
    if (seconds <= 0) "" else SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date((seconds * 1000).toLong()))
