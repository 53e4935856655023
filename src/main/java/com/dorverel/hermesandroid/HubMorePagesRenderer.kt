/*
 * Builds two pages into a caller-supplied LinearLayout: a list of message channels with a
 * per-channel config sheet, and group chat rooms with a live room view. Every server call goes
 * through Runner.run, which takes a label, a block producing the value, a failure handler and a
 * success handler. Mutating actions report through toast and then call refresh() instead of
 * patching views in place. The room view keeps its message list, id marker sets and typing map as
 * locals of openGroupChatRoom, and a GroupChatClient from createGroupChatClient feeds them events.
 * Dialogs are built with showBottomSheet, whose layout helpers sit at the end of the class.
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
import android.widget.Switch
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable fields of its own. State lives in the views passed to each page builder and,
 * for a room, in the closures of openGroupChatRoom. openWeb receives hash-style paths, and
 * createGroupChatClient takes a status-text callback plus an event callback keyed by event name.
 */
class HubMorePagesRenderer(
    private val activity: Activity,
    private val api: HermesApi,
    private val store: HermesStore,
    private val runner: Runner,
    private val refresh: () -> Unit,
    private val openWeb: (String) -> Unit,
    private val toast: (String) -> Unit,
    private val copyText: (String) -> Unit,
    private val createGroupChatClient: ((String) -> Unit, (String, JSONObject) -> Unit) -> GroupChatClient,
    private val disconnectGroupChat: () -> Unit
) {
    /**
     * The failure handler defaults to doing nothing. A caller that omits it, such as
     * showGroupChatRoomDetail, shows no message when the block throws.
     */
    interface Runner {
        fun <T> run(
            label: String,
            block: () -> T?,
            failure: (Throwable) -> Unit = {},
            success: (T) -> Unit
        )
    }

    /**
     * The list first shows a loading caption, which both handlers replace. On success it holds a
     * summary card and then one card per channel. An empty channel list yields only the summary
     * with zero counts and no empty-state card.
     */
    fun renderChannels(root: LinearLayout) {
        val list = Ui.v(activity, 0)
        val web = Ui.button(activity, "Web 设置")
        root.addView(Ui.caption(activity, "管理 Telegram、Discord、Slack、WhatsApp、Matrix 等消息渠道。复杂登录和二维码流程可在 Web 设置中完成。"))
        root.addView(web, lp(10))
        root.addView(list, lp(8))
        list.addView(Ui.caption(activity, "加载中..."))
        web.setOnClickListener { openWeb("/#/hermes/channels") }
        runner.run("加载渠道", { api.fetchChannels(store.auth) }, { err: Throwable ->
            list.removeAllViews()
            // A null exception message falls back to fixed text, and take(180) caps long server
            // messages so the card stays short.
            list.addView(emptyCard("channel", "渠道加载失败", (err.message ?: "当前服务端没有提供渠道接口").take(180)))
        }) { channels ->
            list.removeAllViews()
            list.addView(channelsSummary(channels), lp(4))
            channels.forEach { list.addView(channelCard(it)) }
        }
    }

    /**
     * Calls disconnectGroupChat() before building, as openGroupChatRoom also does, so showing the
     * room list never starts with a room connection still handed out from this class.
     */
    fun renderGroupChat(root: LinearLayout) {
        disconnectGroupChat()
        val list = Ui.v(activity, 0)
        val actions = Ui.h(activity)
        val create = Ui.button(activity, "创建房间", true)
        val join = Ui.button(activity, "邀请码加入")
        val identity = Ui.button(activity, "身份")
        addWeightedButton(actions, create, true)
        addWeightedButton(actions, join)
        addWeightedButton(actions, identity)
        root.addView(Ui.caption(activity, "点进房间即可实时收发消息；智能体添加、上下文压缩等高级管理仍可从房间内打开 Web 群聊。"))
        root.addView(actions, lp(10))
        root.addView(list, lp(8))
        list.addView(Ui.caption(activity, "加载中..."))
        create.setOnClickListener { showCreateGroupChatRoom() }
        join.setOnClickListener { showJoinGroupChatRoom() }
        identity.setOnClickListener { showGroupChatIdentityDialog() }
        runner.run("加载群聊", { api.fetchGroupChatRooms(store.auth) }, { err: Throwable ->
            list.removeAllViews()
            list.addView(emptyCard("group", "群聊加载失败", (err.message ?: "当前服务端没有提供群聊接口").take(180)))
        }) { rooms ->
            list.removeAllViews()
            list.addView(groupChatSummary(rooms), lp(4))
            if (rooms.isEmpty()) {
                list.addView(emptyCard("group", "暂无群聊房间", "创建房间，或用邀请码加入已有房间。"))
            } else {
                // Each card receives root so that entering a room can clear this same container
                // and draw the room view into it.
                rooms.forEach { list.addView(groupChatRoomCard(root, it)) }
            }
        }
    }

    /**
     * Three metric tiles show the total, the enabled count and the configured count. For example,
     * three channels with one enabled and two configured show 3, 1 and 2.
     */
    private fun channelsSummary(channels: List<HermesChannelState>): View {
        val body = Ui.v(activity, 0)
        val row = Ui.h(activity)
        addWeightedMetric(row, "渠道", channels.size.toString(), "", Ui.ACCENT)
        addWeightedMetric(row, "启用", channels.count { it.enabled }.toString(), "", Ui.GREEN)
        addWeightedMetric(row, "已配置", channels.count { it.configured }.toString(), "", Ui.ORANGE)
        body.addView(row)
        return Ui.card(activity, body)
    }

    /**
     * The card shows an initial badge, name, configured caption and enable switch. Below them come
     * status chips, a one-line behaviour summary and configure or copy-id actions.
     */
    private fun channelCard(channel: HermesChannelState): View {
        val body = Ui.v(activity, 0)
        val top = Ui.h(activity)
        // Enabled takes precedence over configured. An enabled channel is green even if
        // unconfigured, a configured but disabled one is orange, and a channel that is neither is
        // muted.
        val status = if (channel.enabled) Ui.GREEN else if (channel.configured) Ui.ORANGE else Ui.MUTED
        // The badge uses the first character of the name, or nothing if the name is empty.
        val dot = bold(Ui.body(activity, channel.name.take(1), status, 14f))
        dot.gravity = Gravity.CENTER
        dot.background = Ui.rounded(withAlpha(status, 0.12f), dp(10))
        top.addView(dot, LinearLayout.LayoutParams(dp(38), dp(38)))
        val texts = Ui.v(activity, 0); texts.setPadding(dp(12), 0, 0, 0)
        texts.addView(bold(Ui.body(activity, channel.name, Ui.TEXT, 16f)))
        texts.addView(Ui.caption(activity, if (channel.configured) "已配置" else "未配置"))
        top.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val toggle = Switch(activity)
        // Set before the listener is attached, so the initial state does not fire an update
        // request.
        toggle.isChecked = channel.enabled
        // The switch is disabled while its update runs so a second flip cannot send an overlapping
        // request. Either way, the page is rebuilt from the server state through refresh().
        toggle.setOnCheckedChangeListener { button, checked ->
            button.isEnabled = false
            runner.run("更新渠道", { api.updateChannel(store.auth, channel.id, checked) }, { error ->
                toast("更新渠道失败：" + error.message)
                refresh()
            }, success = {
                toast((if (checked) "已启用 " else "已停用 ") + channel.name)
                refresh()
            })
        }
        top.addView(toggle)
        body.addView(top)
        val chips = Ui.h(activity)
        chips.addView(contextChip(if (channel.enabled) "启用" else "停用", if (channel.enabled) Ui.GREEN else Ui.MUTED))
        if (channel.configured) chips.addView(contextChip("已配置", Ui.ORANGE))
        // channelConfigurable decides both this chip and whether the configure button opens the
        // native sheet or the web settings.
        if (channelConfigurable(channel.id)) chips.addView(contextChip("可原生配置", Ui.ACCENT))
        body.addView(chips, lp(8))
        // The caption is added only when at least one behaviour flag in the config is true.
        val meta = channelBehaviorSummary(channel.config)
        if (meta.isNotBlank()) body.addView(Ui.caption(activity, meta), lp(6))
        val actions = Ui.h(activity)
        val configure = Ui.button(activity, if (channelConfigurable(channel.id)) "配置" else "Web 设置", channelConfigurable(channel.id))
        val copy = Ui.button(activity, "复制ID")
        addWeightedButton(actions, configure, true)
        addWeightedButton(actions, copy)
        body.addView(actions, lp(10))
        configure.setOnClickListener { if (channelConfigurable(channel.id)) showChannelConfigDialog(channel) else openWeb("/#/hermes/channels") }
        copy.setOnClickListener { copyText(channel.id) }
        // Tapping the card body opens the sheet only for configurable ids; for the others the tap
        // does nothing.
        return Ui.card(activity, body).apply { setOnClickListener { if (channelConfigurable(channel.id)) showChannelConfigDialog(channel) } }
    }

    /**
     * Builds one sheet from the channel's current state: an enable switch, credential fields
     * chosen by channel id, and behaviour switches filtered by id. Saving then writes the config
     * section, the credentials if any were entered, and the enabled state, in that order.
     */
    private fun showChannelConfigDialog(channel: HermesChannelState) {
        val root = Ui.v(activity, 8)
        val enabled = Switch(activity); enabled.isChecked = channel.enabled
        root.addView(Ui.h(activity).also { row ->
            row.addView(bold(Ui.body(activity, "启用渠道", Ui.TEXT, 15f)), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(enabled)
        })
        // Both inputs and waEnabled are built for every channel. Only the matching when branch
        // adds them to the sheet, and save reads only those same ones.
        val token = Ui.input(activity, if (channel.id == "matrix") "Access Token" else "Bot Token / Access Token", true)
        val homeserver = Ui.input(activity, "Homeserver，例如 https://matrix.org")
        // For WhatsApp the credential is a bridge flag read from credentials.enabled, which
        // defaults to false when missing.
        val waEnabled = Switch(activity).apply { isChecked = channel.credentials.optBoolean("enabled", false) }
        when (channel.id) {
            "whatsapp" -> {
                root.addView(Ui.sectionTitle(activity, "凭据"))
                root.addView(Ui.h(activity).also { it.addView(Ui.body(activity, "启用 WhatsApp Bridge", Ui.TEXT, 15f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); it.addView(waEnabled) })
            }
            "matrix" -> {
                // optString returns an empty string for a missing key, so an unset token shows an
                // empty field.
                token.setText(channel.credentials.optString("token"))
                // The homeserver is nested under credentials.extra. A missing extra object is
                // replaced by an empty one, so the field becomes empty instead of failing.
                homeserver.setText((channel.credentials.optJSONObject("extra") ?: JSONObject()).optString("homeserver"))
                root.addView(Ui.sectionTitle(activity, "凭据"))
                root.addView(token, lp())
                root.addView(homeserver, lp(8))
            }
            else -> {
                token.setText(channel.credentials.optString("token"))
                root.addView(Ui.sectionTitle(activity, "凭据"))
                root.addView(token, lp())
            }
        }
        // Each pair holds the row view in first and the Switch in second. All five are built with
        // missing keys read as false, even when the channel does not show them.
        val requireMention = channelSwitch("需要 @ 提及", channel.config.optBoolean("require_mention", false))
        val reactions = channelSwitch("使用 Reactions", channel.config.optBoolean("reactions", false))
        val autoThread = channelSwitch("自动创建 Thread", channel.config.optBoolean("auto_thread", false))
        val allowBots = channelSwitch("允许 Bot 消息", channel.config.optBoolean("allow_bots", false))
        val dmMentionThreads = channelSwitch("DM 提及时建 Thread", channel.config.optBoolean("dm_mention_threads", false))
        root.addView(Ui.sectionTitle(activity, "行为"))
        root.addView(requireMention.first)
        // The visibility rules are: require_mention for all, reactions for telegram and discord,
        // auto_thread for discord and matrix, allow_bots for slack, and dm_mention_threads for
        // matrix. The save handler repeats the same conditions, so a hidden switch's key is never
        // written, and the two sets must stay in step.
        if (channel.id == "telegram" || channel.id == "discord") root.addView(reactions.first)
        if (channel.id == "discord" || channel.id == "matrix") root.addView(autoThread.first)
        if (channel.id == "slack") root.addView(allowBots.first)
        if (channel.id == "matrix") root.addView(dmMentionThreads.first)
        root.addView(Ui.caption(activity, "复杂登录、二维码和平台特有高级选项仍可到 Web 设置处理。"), lp(10))
        val actions = Ui.h(activity)
        val save = Ui.button(activity, "保存", true)
        val web = Ui.button(activity, "Web 设置")
        val cancel = Ui.button(activity, "取消")
        addWeightedButton(actions, save, true)
        addWeightedButton(actions, web)
        addWeightedButton(actions, cancel)
        root.addView(actions, lp(14))
        // sheetTallHeight fixes the scroll body to 62% of the screen height, so the long form
        // scrolls inside the sheet.
        val dialog = showBottomSheet(channel.name + " 配置", "凭据 + 行为", sheetTallHeight()) { _, body -> body.addView(root) }
        cancel.setOnClickListener { dialog.dismiss() }
        web.setOnClickListener { openWeb("/#/hermes/channels") }
        save.setOnClickListener {
            // The save button is disabled before any work; only the failure handler re-enables it,
            // because success dismisses the sheet.
            setButtonBusy(save, true, "保存中")
            // The config is copied through a JSON string round trip, so channel.config is not
            // modified. Keys this sheet does not control are sent back unchanged.
            val config = JSONObject(channel.config.toString()).put("require_mention", requireMention.second.isChecked)
            if (channel.id == "telegram" || channel.id == "discord") config.put("reactions", reactions.second.isChecked)
            if (channel.id == "discord" || channel.id == "matrix") config.put("auto_thread", autoThread.second.isChecked)
            if (channel.id == "slack") config.put("allow_bots", allowBots.second.isChecked)
            if (channel.id == "matrix") config.put("dm_mention_threads", dmMentionThreads.second.isChecked)
            // Credentials start empty and gain only non-blank entries, apart from WhatsApp, which
            // always sends its flag. Blank token or homeserver fields add nothing.
            val creds = JSONObject()
            when (channel.id) {
                "whatsapp" -> creds.put("enabled", waEnabled.isChecked)
                "matrix" -> {
                    val tokenValue = token.text.toString().trim()
                    if (tokenValue.isNotBlank()) creds.put("token", tokenValue)
                    val homeserverValue = homeserver.text.toString().trim()
                    if (homeserverValue.isNotBlank()) creds.put("extra", JSONObject().put("homeserver", homeserverValue))
                }
                else -> {
                    val tokenValue = token.text.toString().trim()
                    if (tokenValue.isNotBlank()) creds.put("token", tokenValue)
                }
            }
            // The three calls run one after another in a single block. If one throws, the calls
            // after it do not run; the failure handler restores the button and the sheet stays
            // open.
            runner.run("保存渠道", {
                api.saveSection(store.auth, channel.id, config)
                if (creds.length() > 0) api.saveChannelCredentials(store.auth, channel.id, creds)
                // The enabled state is sent last, and its result is the value passed to the
                // success handler.
                api.updateChannel(store.auth, channel.id, enabled.isChecked)
            }, { setButtonBusy(save, false, "保存"); toast("保存失败：" + (it.message ?: it.javaClass.simpleName)) }) {
                dialog.dismiss(); toast("已保存 " + channel.name); refresh()
            }
        }
    }

    /**
     * Shows the room count, the number of rooms with a non-blank invite code, and the summed
     * totalTokens. For example, rooms with 120 and 30 tokens show 150.
     */
    private fun groupChatSummary(rooms: List<HermesGroupChatRoom>): View {
        val body = Ui.v(activity, 0)
        val row = Ui.h(activity)
        addWeightedMetric(row, "房间", rooms.size.toString(), "", Ui.ACCENT)
        addWeightedMetric(row, "邀请码", rooms.count { it.inviteCode.isNotBlank() }.toString(), "", Ui.GREEN)
        addWeightedMetric(row, "Tokens", rooms.sumOf { it.totalTokens }.toString(), "", Ui.ORANGE)
        body.addView(row)
        return Ui.card(activity, body)
    }

    /**
     * The card shows a fixed badge, the display name and id, the invite code when present, and
     * enter, web, copy and delete actions. Tapping the card body also enters the room.
     */
    private fun groupChatRoomCard(root: LinearLayout, room: HermesGroupChatRoom): View {
        val body = Ui.v(activity, 0)
        val top = Ui.h(activity)
        val icon = bold(Ui.body(activity, "G", Ui.ACCENT, 14f))
        icon.gravity = Gravity.CENTER
        icon.background = Ui.rounded(withAlpha(Ui.ACCENT, 0.12f), dp(10))
        top.addView(icon, LinearLayout.LayoutParams(dp(38), dp(38)))
        val texts = Ui.v(activity, 0); texts.setPadding(dp(12), 0, 0, 0)
        texts.addView(bold(Ui.body(activity, room.displayName, Ui.TEXT, 16f)))
        texts.addView(Ui.caption(activity, room.id))
        top.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(top)
        if (room.inviteCode.isNotBlank()) body.addView(meta("邀请码", room.inviteCode), lp(6))
        val actions = Ui.h(activity)
        val detail = Ui.button(activity, "进入", true)
        val web = Ui.button(activity, "Web")
        val copy = Ui.button(activity, "复制码")
        val delete = Ui.button(activity, "删除")
        addWeightedButton(actions, detail, true)
        addWeightedButton(actions, web)
        addWeightedButton(actions, copy)
        addWeightedButton(actions, delete)
        body.addView(actions, lp(10))
        detail.setOnClickListener { openGroupChatRoom(root, room) }
        web.setOnClickListener { openWeb("/#/hermes/group-chat/" + room.id) }
        // Copies the invite code, or the room id when the code is blank.
        copy.setOnClickListener { copyText(room.inviteCode.ifBlank { room.id }) }
        delete.setOnClickListener { confirmDeleteGroupChatRoom(room) }
        return Ui.card(activity, body).apply { setOnClickListener { openGroupChatRoom(root, room) } }
    }

    /**
     * The name is required and the invite code may be left blank. Both are trimmed before
     * createGroupChatRoom, and the returned room's displayName appears in the success toast before
     * refresh().
     */
    private fun showCreateGroupChatRoom() {
        val root = Ui.v(activity, 8)
        val name = Ui.input(activity, "房间名称")
        val invite = Ui.input(activity, "邀请码，可留空自动生成")
        root.addView(label("房间名称")); root.addView(name, lp())
        root.addView(label("邀请码")); root.addView(invite, lp())
        val actions = Ui.h(activity)
        val create = Ui.button(activity, "创建", true)
        val cancel = Ui.button(activity, "取消")
        addWeightedButton(actions, create, true)
        addWeightedButton(actions, cancel)
        root.addView(actions, lp(14))
        val dialog = showBottomSheet("创建群聊房间", "名称 + 邀请码") { _, body -> body.addView(root) }
        cancel.setOnClickListener { dialog.dismiss() }
        create.setOnClickListener {
            val roomName = name.text.toString().trim()
            // A blank name is rejected before the busy state is set, so the button stays usable.
            if (roomName.isBlank()) { toast("房间名称不能为空"); return@setOnClickListener }
            setButtonBusy(create, true, "创建中")
            runner.run("创建群聊", { api.createGroupChatRoom(store.auth, roomName, invite.text.toString().trim()) }, {
                setButtonBusy(create, false, "创建"); toast("创建失败：" + (it.message ?: it.javaClass.simpleName))
            }) {
                dialog.dismiss(); toast("已创建 " + it.displayName); refresh()
            }
        }
    }

    /**
     * Same flow as room creation with a single required code: validate, set busy, call
     * joinGroupChatRoom, and on success dismiss the sheet and refresh.
     */
    private fun showJoinGroupChatRoom() {
        val input = Ui.input(activity, "邀请码")
        val actions = Ui.h(activity)
        val join = Ui.button(activity, "加入", true)
        val cancel = Ui.button(activity, "取消")
        addWeightedButton(actions, join, true)
        addWeightedButton(actions, cancel)
        val dialog = showBottomSheet("加入群聊房间", "输入邀请码") { _, body ->
            body.addView(input)
            body.addView(actions, lp(14))
        }
        cancel.setOnClickListener { dialog.dismiss() }
        join.setOnClickListener {
            val code = input.text.toString().trim()
            if (code.isBlank()) { toast("请输入邀请码"); return@setOnClickListener }
            setButtonBusy(join, true, "加入中")
            runner.run("加入群聊", { api.joinGroupChatRoom(store.auth, code) }, {
                setButtonBusy(join, false, "加入"); toast("加入失败：" + (it.message ?: it.javaClass.simpleName))
            }) {
                dialog.dismiss(); toast("已加入 " + it.displayName); refresh()
            }
        }
    }

    /**
     * Replaces root's content with a live room view. Order matters: disconnect any earlier client,
     * create a client whose events update local state, connect, build the views, render, then load
     * the room detail. That load replaces the history and only then joins the room on the client.
     * All room state lives in the locals below and is lost when the view is left.
     */
    private fun openGroupChatRoom(root: LinearLayout, room: HermesGroupChatRoom) {
        disconnectGroupChat()
        root.removeAllViews()
        val status = Ui.caption(activity, "实时连接中...")
        val messagesBox = Ui.v(activity, 0)
        // Messages are kept sorted by timestamp. The three id sets mark each message's delivery
        // state, and typingUsers maps user id to shown name.
        val messages = mutableListOf<HermesGroupChatMessage>()
        val streamingIds = mutableSetOf<String>()
        val sendingIds = mutableSetOf<String>()
        val failedIds = mutableSetOf<String>()
        val typingUsers = mutableMapOf<String, String>()
        // lateinit because the retry lambda in renderMessagesNow refers to client before the
        // client is assigned. It is assigned before the first render.
        lateinit var client: GroupChatClient
        var renderScheduled = false
        // Declared ahead so renderMessagesNow can pass it to retry callbacks; it is assigned just
        // below, before any event can call it.
        lateinit var scheduleRender: () -> Unit
        // Rebuilds every bubble from scratch and resets the pending flag. The label precedence is
        // failed over sending over streaming, so an id present in both sendingIds and failedIds
        // shows as failed.
        fun renderMessagesNow() {
            renderScheduled = false
            messagesBox.removeAllViews()
            if (messages.isEmpty()) {
                messagesBox.addView(emptyCard("chat", "暂无消息", "发送第一条消息，或等待房间里的智能体回复。"))
            } else {
                // Only the newest 80 are drawn. With 100 messages, the entries at indexes 20 to 99
                // are shown.
                messages.takeLast(80).forEach {
                    val state = when {
                        failedIds.contains(it.id) -> "发送失败"
                        sendingIds.contains(it.id) -> "发送中"
                        streamingIds.contains(it.id) -> "回复中"
                        else -> ""
                    }
                    // The retry lambda captures the message as it was at this render, so a retry
                    // resends that content under the same id.
                    messagesBox.addView(groupMessageBubble(it, state) { retryGroupMessage(client, room, it, sendingIds, failedIds, scheduleRender) })
                }
            }
        }
        // Coalesces bursts of updates into one re-render shortly after
        scheduleRender = {
            if (!renderScheduled) {
                renderScheduled = true
                // Example: ten updates within 50 ms set the flag once and cause a single rebuild.
                // The flag clears when renderMessagesNow runs.
                messagesBox.postDelayed({ renderMessagesNow() }, 50)
            }
        }
        // Ignores messages for other rooms. A known id is replaced in place, but keeps its old
        // content when the new content is blank. An unknown id is appended, and the list is then
        // re-sorted, which keeps arrival order for equal timestamps because sortBy is stable.
        fun upsert(message: HermesGroupChatMessage) {
            if (message.roomId != room.id) return
            val index = messages.indexOfFirst { it.id == message.id }
            // Example: a streamed placeholder holding "Hello" followed by an event with the same
            // id and blank content still shows "Hello".
            if (index >= 0) messages[index] = message.copy(content = message.content.ifBlank { messages[index].content })
            else messages += message
            messages.sortBy { it.timestamp }
            scheduleRender()
        }
        fun appendDelta(id: String, delta: String) {
            // Deltas are applied only to an id that already exists, which normally comes from
            // message_stream_start. A delta that arrives first, or an empty one, is ignored.
            if (id.isBlank() || delta.isEmpty()) return
            val index = messages.indexOfFirst { it.id == id }
            if (index < 0) return
            // Example: content "Hel" plus delta "lo" becomes "Hello".
            messages[index] = messages[index].copy(content = messages[index].content + delta)
            scheduleRender()
        }
        var stopTypingRunnable: Runnable? = null
        // The first callback writes connection status text straight into the status caption. The
        // second dispatches on the event name, and unknown names fall through with no effect.
        client = createGroupChatClient({ text ->
            status.text = text
        }) { event, payload ->
            when (event) {
                "message" -> parseGroupChatMessage(payload, room.id)?.let { message ->
                    streamingIds.remove(message.id)
                    sendingIds.remove(message.id)
                    failedIds.remove(message.id)
                    upsert(message)
                }
                "message_stream_start" -> parseGroupChatMessage(payload, room.id)?.let {
                    streamingIds += it.id
                    upsert(it)
                }
                "message_stream_delta" -> if (payload.optString("roomId", payload.optString("room_id")) == room.id) {
                    appendDelta(payload.optString("id"), payload.optString("delta"))
                }
                "message_stream_end" -> {
                    val id = payload.optString("id")
                    if (payload.optString("roomId", payload.optString("room_id")) == room.id && id.isNotBlank()) {
                        streamingIds.remove(id)
                        messages.removeAll { it.id == id && it.content.isBlank() }
                        scheduleRender()
                    }
                }
                "room_cleared" -> if (payload.optString("roomId", payload.optString("room_id")) == room.id) {
                    messages.clear()
                    streamingIds.clear()
                    sendingIds.clear()
                    failedIds.clear()
                    scheduleRender()
                }
                "typing" -> if (payload.optString("roomId", payload.optString("room_id")) == room.id) {
                    val userId = payload.optString("userId", payload.optString("user_id"))
                    val userName = payload.optString("userName", payload.optString("user_name"))
                    if (userId.isNotBlank() && userId != store.groupChatUserId) {
                        typingUsers[userId] = userName.ifBlank { "对方" }
                        status.text = typingUsers.values.take(2).joinToString("、") + " 正在输入"
                        // Each typing event schedules removal of that user 5000 ms later. The
                        // status returns to the connected text only once nobody is left in the
                        // map.
                        status.postDelayed({
                            typingUsers.remove(userId)
                            if (typingUsers.isEmpty()) status.text = "实时已连接"
                        }, 5000)
                    }
                }
                "stop_typing" -> if (payload.optString("roomId", payload.optString("room_id")) == room.id) {
                    val userId = payload.optString("userId", payload.optString("user_id"))
                    typingUsers.remove(userId)
                    if (typingUsers.isEmpty()) status.text = "实时已连接"
                }
                "context_status" -> {
                    val agent = payload.optString("agentName", payload.optString("agent_name"))
                    val state = payload.optString("status")
                    if (state == "ready") status.text = "实时已连接"
                    else if (agent.isNotBlank() && state.isNotBlank()) status.text = agent + "：" + state
                }
                "member_joined", "member_left" -> {
                    val count = payload.optJSONArray("members")?.length() ?: 0
                    status.text = when {
                        count > 0 -> count.toString() + " 人在线"
                        event == "member_joined" -> "有成员加入"
                        else -> "有成员离开"
                    }
                }
            }
        }
        // The same fallback name is used for connect, for the later join, and for locally added
        // messages.
        val displayName = store.groupChatUserName.ifBlank { "Hermes Android" }
        // The connection starts before the view exists and before history loads. Events that
        // arrive early are applied to the list but are discarded once the detail load succeeds.
        client.connect(store.auth, store.groupChatUserId, displayName)

        val top = Ui.h(activity)
        val back = Ui.button(activity, "房间")
        val web = Ui.button(activity, "Web")
        addWeightedButton(top, back, true)
        addWeightedButton(top, web)
        root.addView(top)
        root.addView(bold(Ui.body(activity, room.displayName, Ui.TEXT, 20f)), lp(10))
        root.addView(meta("房间 ID", room.id))
        if (room.inviteCode.isNotBlank()) root.addView(meta("邀请码", room.inviteCode))
        root.addView(status, lp(6))
        root.addView(messagesBox, lp(10))
        // Rendered right away instead of scheduled, so the box shows the empty state at once while
        // history loads.
        renderMessagesNow()
        val input = Ui.input(activity, "输入群聊内容")
        val send = Ui.button(activity, "发送", true)
        root.addView(input, lp(10)); root.addView(send, lp(8))
        // Announces typing while editing and clears it again after a pause
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Every edit cancels the pending stop-typing runnable before arming a new one. For
                // example, edits at 0 s and 2 s send stopTyping at about 5 s. A blank field sends
                // stopTyping immediately instead.
                stopTypingRunnable?.let { input.removeCallbacks(it) }
                if (s.isNullOrBlank()) {
                    client.stopTyping(room.id)
                    return
                }
                client.typing(room.id)
                val runnable = Runnable { client.stopTyping(room.id) }
                stopTypingRunnable = runnable
                input.postDelayed(runnable, 3000)
            }
        })
        // Leaving the room calls refresh() and does not disconnect here; the next group chat page
        // build does that.
        back.setOnClickListener { refresh() }
        web.setOnClickListener { openWeb("/#/hermes/group-chat/" + room.id) }
        send.setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isBlank()) { toast("请输入消息"); return@setOnClickListener }
            // Returning before setText keeps the typed text in the field, so nothing is lost while
            // offline.
            if (!client.connected) {
                status.text = "实时未连接，正在重连"
                toast("实时未连接，稍后再发送")
                return@setOnClickListener
            }
            // The random id is shared by the local bubble and the send call. A later message event
            // with the same id replaces this entry through upsert instead of adding a second.
            val messageId = UUID.randomUUID().toString()
            input.setText("")
            client.stopTyping(room.id)
            sendingIds += messageId
            failedIds.remove(messageId)
            // The timestamp is in seconds as a Double, the same scale normalizedTimestamp gives
            // parsed messages.
            val localMessage = HermesGroupChatMessage(messageId, room.id, store.groupChatUserId, displayName, text, System.currentTimeMillis() / 1000.0)
            upsert(localMessage)
            // The callback clears the sending mark either way. A non-null error string marks the
            // message as failed, which makes its bubble show a retry button on the next render.
            client.send(room.id, messageId, text) { error ->
                sendingIds.remove(messageId)
                if (error != null) {
                    failedIds += messageId
                    scheduleRender()
                    toast("发送失败：" + error.take(120))
                } else {
                    failedIds.remove(messageId)
                    scheduleRender()
                }
            }
        }
        // Once the room detail loads, the in-memory history is replaced wholesale. Messages that
        // reached this view over the live connection before then are discarded, and sending and
        // failed marks are cleared. The realtime join happens only after this load succeeds; a
        // failed load is reported.
        runner.run("加载群聊详情", { api.fetchGroupChatRoomDetail(store.auth, room.id) }, { error ->
            toast("加载群聊详情失败：" + error.message)
        }) { detail ->
            messages.clear()
            messages.addAll(detail.messages)
            sendingIds.clear(); failedIds.clear()
            // The member count replaces the status text only when positive; otherwise the
            // connection text stays.
            if (detail.members > 0) status.text = detail.members.toString() + " 人在线"
            renderMessagesNow()
            // Joining waits for the history load, so live events for the room are joined onto a
            // fresh list.
            client.join(room.id, displayName) { error ->
                if (error != null) toast("加入实时房间失败：" + error.take(120))
            }
        }
    }

    /**
     * A blank entry is saved as the default name. Rooms read the name when they are opened, so a
     * room already open keeps the old name.
     */
    private fun showGroupChatIdentityDialog() {
        val input = Ui.input(activity, "群聊显示名")
        input.setText(store.groupChatUserName.ifBlank { "Hermes Android" })
        val actions = Ui.h(activity)
        val save = Ui.button(activity, "保存", true)
        val cancel = Ui.button(activity, "取消")
        addWeightedButton(actions, save, true)
        addWeightedButton(actions, cancel)
        val dialog = showBottomSheet("群聊身份", "显示名") { _, body ->
            body.addView(input)
            body.addView(actions, lp(14))
        }
        cancel.setOnClickListener { dialog.dismiss() }
        save.setOnClickListener {
            val name = input.text.toString().trim()
            store.groupChatUserName = name.ifBlank { "Hermes Android" }
            dialog.dismiss()
            toast("已保存群聊身份")
        }
    }

    /**
     * Loads the detail first and builds the sheet only on success, with no failure handler. It
     * shows member, agent and message counts and the last 40 messages without state labels or
     * retry.
     */
    private fun showGroupChatRoomDetail(room: HermesGroupChatRoom) {
        runner.run("加载群聊详情", { api.fetchGroupChatRoomDetail(store.auth, room.id) }) { detail ->
            val root = Ui.v(activity, 8)
            root.addView(bold(Ui.body(activity, detail.room.displayName, Ui.TEXT, 18f)))
            root.addView(meta("房间 ID", detail.room.id))
            if (detail.room.inviteCode.isNotBlank()) root.addView(meta("邀请码", detail.room.inviteCode))
            val stats = Ui.h(activity)
            addWeightedMetric(stats, "成员", detail.members.toString(), "", Ui.GREEN)
            addWeightedMetric(stats, "智能体", detail.agents.toString(), "", Ui.ACCENT)
            addWeightedMetric(stats, "消息", detail.messages.size.toString(), "", Ui.ORANGE)
            root.addView(stats, lp(8))
            root.addView(Ui.sectionTitle(activity, "最近消息"))
            if (detail.messages.isEmpty()) root.addView(emptyCard("chat", "暂无消息", "进入房间即可实时发送消息。"))
            else detail.messages.takeLast(40).forEach { root.addView(groupMessageBubble(it)) }
            val actions = Ui.h(activity)
            val web = Ui.button(activity, "打开 Web 群聊", true)
            val copy = Ui.button(activity, "复制邀请码")
            val delete = Ui.button(activity, "删除")
            addWeightedButton(actions, web, true)
            addWeightedButton(actions, copy)
            addWeightedButton(actions, delete)
            root.addView(actions, lp(10))
            val dialog = showBottomSheet("群聊详情", detail.room.displayName, sheetTallHeight()) { _, body -> body.addView(root) }
            web.setOnClickListener {
                dialog.dismiss()
                openWeb("/#/hermes/group-chat/" + detail.room.id)
            }
            copy.setOnClickListener { copyText(detail.room.inviteCode.ifBlank { detail.room.id }) }
            delete.setOnClickListener {
                dialog.dismiss()
                confirmDeleteGroupChatRoom(detail.room)
            }
        }
    }

    /**
     * The header reads sender, formatted time and an optional state suffix. A retry button appears
     * only when state equals the exact failed label used in renderMessagesNow and a retry lambda
     * is given.
     */
    private fun groupMessageBubble(
        message: HermesGroupChatMessage,
        state: String = "",
        retry: (() -> Unit)? = null
    ): View {
        val body = Ui.v(activity, 0)
        val suffix = if (state.isBlank()) "" else " · $state"
        body.addView(bold(Ui.caption(activity, (message.senderName.ifBlank { "User" }) + " · " + formatTimestamp(message.timestamp) + suffix)))
        // Blank content is drawn as a single space, so the text view is never given an empty
        // string.
        val text = Ui.body(activity, message.content.ifBlank { " " }, Ui.TEXT, 14f)
        text.setTextIsSelectable(true)
        body.addView(text, lp(4))
        if (state == "发送失败" && retry != null) {
            val retryButton = Ui.button(activity, "重试")
            retryButton.setOnClickListener { retry() }
            body.addView(retryButton, lp(8))
        }
        return Ui.card(activity, body)
    }

    /**
     * Reuses the message's original id and content. The marks move from failed to sending, the
     * view re-renders, and the callback then settles the id as failed or clear before rendering
     * again. Nothing is sent while disconnected.
     */
    private fun retryGroupMessage(
        client: GroupChatClient,
        room: HermesGroupChatRoom,
        message: HermesGroupChatMessage,
        sendingIds: MutableSet<String>,
        failedIds: MutableSet<String>,
        render: () -> Unit
    ) {
        if (!client.connected) {
            toast("实时未连接，稍后再重试")
            return
        }
        failedIds.remove(message.id)
        sendingIds += message.id
        render()
        client.send(room.id, message.id, message.content) { error ->
            sendingIds.remove(message.id)
            if (error != null) {
                failedIds += message.id
                toast("重试失败：" + error.take(120))
            } else failedIds.remove(message.id)
            render()
        }
    }

    /**
     * Missing fields fall back in turn: roomId, room_id, then the current room; senderName,
     * sender_name, senderId, then "User". A missing id becomes a random UUID, so null is returned
     * only when an id or room id is present but blank.
     */
    private fun parseGroupChatMessage(raw: JSONObject, fallbackRoomId: String): HermesGroupChatMessage? {
        val roomId = raw.optString("roomId", raw.optString("room_id", fallbackRoomId))
        val id = raw.optString("id", UUID.randomUUID().toString())
        if (roomId.isBlank() || id.isBlank()) return null
        return HermesGroupChatMessage(
            id = id,
            roomId = roomId,
            senderId = raw.optString("senderId", raw.optString("sender_id")),
            senderName = raw.optString("senderName", raw.optString("sender_name", raw.optString("senderId", "User"))),
            content = contentText(raw.opt("content")),
            timestamp = normalizedTimestamp(raw.optDouble("timestamp", System.currentTimeMillis() / 1000.0))
        )
    }

    /**
     * Example: the array [{"text":"a"},"b"] becomes "a\nb". Objects prefer text, then content,
     * then their raw JSON; null becomes empty, and any other type uses toString.
     */
    private fun contentText(raw: Any?): String = when (raw) {
        null -> ""
        is String -> raw
        is JSONArray -> (0 until raw.length()).joinToString("\n") { index ->
            val item = raw.opt(index)
            if (item is JSONObject) item.optString("text", item.optString("content", item.toString())) else item?.toString().orEmpty()
        }
        is JSONObject -> raw.optString("text", raw.optString("content", raw.toString()))
        else -> raw.toString()
    }

    /**
     * The confirm button goes busy during deletion and is restored on failure. On success the
     * sheet closes and refresh() runs.
     */
    private fun confirmDeleteGroupChatRoom(room: HermesGroupChatRoom) {
        showConfirmSheet("删除群聊房间", room.displayName, "删除后房间消息与邀请码入口将一起失效。", "删除") { dialog, confirm ->
            setButtonBusy(confirm, true, "删除中")
            runner.run("删除群聊", { api.deleteGroupChatRoom(store.auth, room.id) }, {
                setButtonBusy(confirm, false, "删除")
                toast("删除失败：" + (it.message ?: it.javaClass.simpleName))
            }) { dialog.dismiss(); toast("已删除"); refresh() }
        }
    }

    /**
     * Public so other screens can reuse it. A busy button is disabled and dimmed to 0.58 alpha,
     * and the label is replaced in both states.
     */
    fun setButtonBusy(button: Button, busy: Boolean, label: String) {
        button.text = label
        button.isEnabled = !busy
        button.alpha = if (busy) 0.58f else 1f
    }

    /**
     * Example: a screen 2400 px tall gives a body 1488 px high.
     */
    private fun sheetTallHeight(): Int = (activity.resources.displayMetrics.heightPixels * 0.62f).toInt()

    /**
     * The default bodyHeight of -2 equals LayoutParams.WRAP_CONTENT. The builder fills the
     * scrolling body before show(). After show(), the window gets a transparent background so only
     * the rounded panel is visible, is docked to the bottom, and is stretched to full width.
     */
    fun showBottomSheet(title: String, subtitle: String = "", bodyHeight: Int = -2, builder: (AlertDialog, LinearLayout) -> Unit): AlertDialog {
        val dialog = AlertDialog.Builder(activity).create()
        val shell = FrameLayout(activity)
        shell.setPadding(dp(10), 0, dp(10), dp(10))
        val panel = Ui.v(activity, 0)
        panel.background = Ui.rounded(Ui.CARD, dp(28), Ui.BORDER)
        panel.setPadding(dp(16), dp(12), dp(16), dp(16))
        val handle = View(activity)
        handle.background = Ui.rounded(Ui.BORDER, dp(99))
        handle.alpha = .9f
        // A 42 by 4 dp centered bar drawn as a drag handle; it has no touch handling.
        panel.addView(handle, LinearLayout.LayoutParams(dp(42), dp(4)).also { it.gravity = Gravity.CENTER_HORIZONTAL })
        val header = Ui.h(activity)
        header.setPadding(0, dp(12), 0, 0)
        val titleBox = Ui.v(activity, 0)
        titleBox.addView(bold(Ui.body(activity, title, Ui.TEXT, 18f)))
        if (subtitle.isNotBlank()) titleBox.addView(Ui.caption(activity, subtitle), lp(4))
        header.addView(titleBox, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val close = Ui.button(activity, "关闭")
        close.setOnClickListener { dialog.dismiss() }
        header.addView(close)
        panel.addView(header)
        val scroll = ScrollView(activity)
        scroll.overScrollMode = View.OVER_SCROLL_NEVER
        val body = Ui.v(activity, 0)
        scroll.addView(body)
        val bodyParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bodyHeight)
        bodyParams.setMargins(0, dp(12), 0, 0)
        // The body sits inside a ScrollView, so a fixed bodyHeight lets longer content scroll
        // inside the panel.
        panel.addView(scroll, bodyParams)
        builder(dialog, body)
        shell.addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        dialog.setView(shell)
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    /**
     * onConfirm receives the dialog and the confirm button, so the caller can set the button busy
     * and dismiss only after its work succeeds. Cancel just dismisses.
     */
    fun showConfirmSheet(title: String, subtitle: String = "", message: String, confirmLabel: String, onConfirm: (AlertDialog, Button) -> Unit) {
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
     * Returns the padded row for adding to a layout and the Switch for reading its state later.
     */
    fun channelSwitch(title: String, checked: Boolean): Pair<View, Switch> {
        val toggle = Switch(activity)
        toggle.isChecked = checked
        val wrapper = Ui.h(activity)
        wrapper.setPadding(0, dp(6), 0, dp(6))
        wrapper.addView(Ui.body(activity, title, Ui.TEXT, 15f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        wrapper.addView(toggle)
        return wrapper to toggle
    }

    /**
     * The only ids that get the native config sheet; all others go to web settings.
     */
    private fun channelConfigurable(id: String): Boolean = id == "telegram" || id == "discord" || id == "slack" || id == "matrix" || id == "whatsapp"

    /**
     * Lists labels for true flags in the fixed order below. Example: require_mention and
     * auto_thread both true give "需提及 · 自动 Thread".
     */
    private fun channelBehaviorSummary(config: JSONObject): String {
        val values = listOf(
            "require_mention" to "需提及",
            "reactions" to "Reactions",
            "auto_thread" to "自动 Thread",
            "allow_bots" to "允许 Bot",
            "dm_mention_threads" to "DM Thread"
        )
        return values.filter { config.optBoolean(it.first, false) }.joinToString(" · ") { it.second }
    }

    /**
     * The icon argument is shown as caption text, not as an image.
     */
    private fun emptyCard(icon: String, title: String, subtitle: String): View {
        val body = Ui.v(activity, 0)
        body.addView(Ui.caption(activity, icon))
        body.addView(bold(Ui.body(activity, title, Ui.TEXT, 17f)))
        body.addView(Ui.caption(activity, subtitle))
        return Ui.card(activity, body)
    }

    /**
     * A blank value is shown as a dash so the label never stands alone.
     */
    fun meta(label: String, value: String): TextView = Ui.caption(activity, label + "  " + value.ifBlank { "—" })
    private fun label(text: String): TextView = Ui.caption(activity, text).apply { setPadding(0, dp(12), 0, dp(4)) }
    private fun contextChip(text: String, color: Int): TextView = Ui.caption(activity, text).apply {
        setTextColor(color)
        typeface = Typeface.DEFAULT_BOLD
        background = Ui.rounded(withAlpha(color, .1f), dp(10))
        setPadding(dp(8), dp(5), dp(8), dp(5))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, dp(6), 0) }
    }
    /**
     * Buttons share the row equally. Each one except the first gets a 6 dp left gap, and marking
     * the first is the caller's job.
     */
    fun addWeightedButton(layout: LinearLayout, button: Button, first: Boolean = false) =
        layout.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also { if (!first) it.setMargins(dp(6), 0, 0, 0) })

    /**
     * Unlike addWeightedButton, the left margin is chosen from layout.childCount, so the first
     * tile has no gap without a flag. The subtitle line is added only when non-blank.
     */
    fun addWeightedMetric(layout: LinearLayout, title: String, value: String, subtitle: String, color: Int) {
        val item = Ui.v(activity, 0)
        item.background = Ui.rounded(withAlpha(color, 0.10f), dp(10))
        item.setPadding(dp(10), dp(8), dp(10), dp(8))
        item.addView(Ui.caption(activity, title))
        item.addView(bold(Ui.body(activity, value, color, 18f)))
        if (subtitle.isNotBlank()) item.addView(Ui.caption(activity, subtitle).apply { maxLines = 1 })
        layout.addView(item, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also { if (layout.childCount > 0) it.setMargins(dp(8), 0, 0, 0) })
    }

    /**
     * Full-width, wrap-height params with a top margin given in dp.
     */
    private fun lp(top: Int = 0) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, dp(top), 0, 0) }
    /**
     * Truncates toward zero. With density 2.75, dp(10) is 27.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
    /**
     * Replaces the colour's alpha byte with the clamped fraction. Example: 0.12 gives round(30.6),
     * which is 31.
     */
    private fun withAlpha(color: Int, alpha: Float): Int {
        val a = (alpha.coerceIn(0f, 1f) * 255).roundToInt()
        return (a shl 24) or (color and 0x00FFFFFF)
    }
    /**
     * Values above 1e10 are taken as milliseconds and smaller ones as seconds. For example, 90.5
     * becomes 90500 ms. Non-positive values show as a dash, and the rest are formatted as hours,
     * minutes and seconds in the default time zone.
     */
    private fun formatTimestamp(value: Double): String {
        if (value <= 0) return "—"
        val millis = if (value > 10_000_000_000.0) value.toLong() else (value * 1000).toLong()
        return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(millis))
    }
    /**
     * Uses the same 1e10 threshold to bring milliseconds to seconds. For example, 20000000000
     * becomes 20000000, and smaller values pass through unchanged.
     */
    private fun normalizedTimestamp(value: Double): Double = if (value > 10_000_000_000.0) value / 1000.0 else value
    /**
     * Changes the view in place and returns it, so it can wrap a constructor call inside addView.
     */
    private fun bold(view: TextView): TextView { view.typeface = Typeface.DEFAULT_BOLD; return view }
}
