/*
 * Drives MainActivity's hub pages end to end under Robolectric: each test logs in through AppTest
 * helpers, opens a hub page by its label and acts on views found by their visible text. Most
 * actions go through near, which climbs from a label to the closest enclosing group holding a
 * matching view, so a button is taken from the card that shows that label. Results appear only
 * after the app's requests return, so every step waits for a toast, a redrawn list or clipboard
 * text instead of asserting at once. The room test also connects a second Socket.IO client to the
 * group-chat namespace to act as another member.
 */
package com.dorverel.hermesandroid

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The hub pages drawn by the Hub*Renderers (J26–J33, J41), driven against the stand-in. */
class HubPagesTest : AppTest() {
    /**
     * Gives the first clip item's text, or null when nothing was copied, so each copy button can
     * be checked by its exact value.
     */
    private fun clip(a: MainActivity) = a.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * Matches the whole toast text, so a toast that only starts with text does not count.
     */
    private fun waitToast(text: String) = waitFor("toast \"$text\"") { toast() == text }

    /** The first view matching pick in the nearest card around the view showing exactly text. */
    private fun near(a: MainActivity, text: String, pick: (View) -> Boolean): View {
        // Waiting first keeps find from running before the page has drawn the label.
        waitFor("\"$text\"") { textViews(a).any { it.text.toString() == text } }
        var view: View? = find(a, text)
        // Each pass searches one level further out, so the nearest card holding a match wins over
        // a match elsewhere on the page.
        while (view != null) {
            (view as? ViewGroup)?.let { views(it).firstOrNull(pick) }?.let { return it }
            view = view.parent as? View
        }
        // Reaching the root without a match fails the test and names the label.
        error("nothing near \"$text\"")
    }

    private fun clickNear(a: MainActivity, text: String, label: String) {
        near(a, text) { it is TextView && it.text.toString() == label }.performClick()
        // Lets the work posted by the click run before the caller checks anything.
        idle()
    }

    /** Waits while letting the app's delayed posts (the room's coalesced redraw) run. */
    private fun waitLive(what: String, cond: () -> Boolean) = waitFor(what) {
        // Each check moves the main looper's clock on by 50 ms, so posts scheduled for later, such
        // as the room's coalesced redraw, get their turn to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        cond()
    }

    @Test
    fun skillsSearchToggleAndPinThenCopyName() {
        val a = loggedIn()
        openHub(a, "技能")
        waitText(a, "web-search")
        // An uppercase query still finds docker-logs, so the skill filter ignores case.
        input(a, "搜索技能").setText("DOCKER")
        waitFor("filtered") { has(a, "docker-logs") && !has(a, "web-search") }
        near(a, "docker-logs") { it is Switch }.performClick()
        waitToast("已启用 docker-logs")
        // The switch is read again only once the full list is back, so a checked switch reflects
        // the reloaded list rather than the tap alone.
        waitFor("enabled after reload") { has(a, "web-search") && (near(a, "docker-logs") { it is Switch } as Switch).isChecked }
        clickNear(a, "docker-logs", "置顶")
        waitToast("已置顶")
        waitFor("pinned") { near(a, "docker-logs") { it is Button && it.text == "取消置顶" }.isShown }
        clickNear(a, "docker-logs", "复制名称")
        assertEquals("docker-logs", clip(a))
    }

    @Test
    fun skillsUsageCountsWhatHappened() {
        val a = loggedIn()
        openHub(a, "技能")
        clickNear(a, "arxiv", "置顶")
        waitToast("已置顶")
        openHub(a, "技能统计")
        // One pin of arxiv counts as one edit and no loads, so the usage page shows 0 loads, 1
        // edit and a total of 1, with 100.0% on the 7-day range.
        waitText(a, "加载 0 · 编辑 1 · 总计 1")
        assertTrue(has(a, "100.0%") && has(a, "7 天"))
        // Switching the range redraws the same usage for 30 days.
        click(a, "30天")
        waitText(a, "30 天")
        assertTrue(has(a, "arxiv"))
    }

    @Test
    fun pluginsWithWarningsAndDetail() {
        val a = loggedIn()
        openHub(a, "插件")
        waitText(a, "插件 天气查询 缺少环境变量：OPENWEATHER_API_KEY")
        assertTrue(has(a, "auto-title") && has(a, "provider-managed"))
        clickNear(a, "天气查询", "详情")
        waitText(a, "插件详情")
        assertTrue(has(a, "OPENWEATHER_API_KEY") && has(a, "状态  inactive"))
        click(a, "复制信息")
        // Copied info starts with the name, then key= and status= lines.
        assertTrue(clip(a)!!.startsWith("天气查询\nkey=weather\nstatus=inactive"))
    }

    @Test
    fun mcpStatusToolsTestAndReload() {
        val a = loggedIn()
        openHub(a, "MCP")
        waitText(a, "找不到命令 mcp-server-sqlite")
        assertTrue(has(a, "已停用") && has(a, "已排除 delete_file"))
        clickNear(a, "filesystem", "工具")
        waitText(a, "filesystem · 3 个工具")
        assertTrue(has(a, "list_directory") && !has(a, "删除文件"))
        clickNear(a, "filesystem", "测试")
        waitToast("发现 4 个工具")
        clickNear(a, "sqlite", "测试")
        waitToast("找不到命令 mcp-server-sqlite")
        clickNear(a, "sqlite", "重载")
        // Reloading a server that still cannot start reports the server name, the not-connected
        // text and its error.
        waitToast("sqlite 重载后仍未连接：找不到命令 mcp-server-sqlite")
        clickNear(a, "filesystem", "重载")
        waitToast("已重载 filesystem，注册 3 个工具")
        click(a, "重新加载全部")
        // Reloading everything reports the count of configured servers and how many of them
        // connected.
        waitToast("已重新加载 4 个 MCP 服务，2 个已连接")
    }

    @Test
    fun historySearchViewImportCopyIdAndDelete() {
        val a = loggedIn()
        openHub(a, "CLI 历史")
        waitText(a, "整理部署脚本")
        assertFalse(has(a, "周报草稿"))
        input(a, "搜索历史会话").setText("nginx")
        waitFor("filtered") { !has(a, "整理部署脚本") }
        click(a, "查看")
        waitText(a, "502 表示网关收到上游的无效响应")
        click(a, "导入")
        waitToast("已导入 Web UI")
        // After an import, the session's button becomes a disabled one labelled as already
        // imported.
        waitFor("imported") { !near(a, "解释一下 nginx 的 502 错误") { it is Button && it.text == "已导入" }.isEnabled }
        clickNear(a, "解释一下 nginx 的 502 错误", "复制ID")
        assertEquals("cli-20240612-b7", clip(a))
        clickNear(a, "解释一下 nginx 的 502 错误", "删除")
        // The second click hits the confirmation dialog the first one opened.
        click(a, "删除")
        waitToast("已删除")
        waitFor("deleted") { has(a, "整理部署脚本") && !has(a, "解释一下 nginx 的 502 错误") }
    }

    @Test
    fun switchFlipTheServerRefusesIsReported() {
        val a = loggedIn()
        // The saved login is kept so it can be put back after each refused call.
        val auth = a.store.auth
        openHub(a, "技能")
        waitText(a, "docker-logs")
        // An expired token makes the server refuse the switch, and the toast chains the action's
        // prefix, the login-expired text and the server's message.
        a.store.auth = auth.copy(token = "expired")
        near(a, "docker-logs") { it is Switch }.performClick()
        waitToast("更新技能失败：登录已失效，请重新登录：未登录或登录已失效")
        // Restored so the channels page can load before the next refusal.
        a.store.auth = auth
        openHub(a, "渠道")
        waitText(a, "WeCom")
        a.store.auth = auth.copy(token = "expired")
        near(a, "Telegram") { it is Switch }.performClick()
        waitToast("更新渠道失败：登录已失效，请重新登录：未登录或登录已失效")
    }

    @Test
    fun channelsToggleAndConfigure() {
        val a = loggedIn()
        openHub(a, "渠道")
        waitText(a, "WeCom")
        near(a, "Telegram") { it is Switch }.performClick()
        waitToast("已启用 Telegram")
        clickNear(a, "Matrix", "配置")
        input(a, "Access Token").setText("syt_matrix")
        input(a, "Homeserver，例如 https://matrix.org").setText("https://matrix.example")
        near(a, "启用渠道") { it is Switch }.performClick()
        near(a, "自动创建 Thread") { it is Switch }.performClick()
        click(a, "保存")
        waitToast("已保存 Matrix")
        // Saving with the enable switch on leaves Matrix checked after reload, and the earlier
        // Telegram toggle is still checked.
        waitFor("saved") { has(a, "自动 Thread") && (near(a, "Matrix") { it is Switch } as Switch).isChecked }
        assertTrue((near(a, "Telegram") { it is Switch } as Switch).isChecked)
        clickNear(a, "Matrix", "配置")
        // Reopening the form shows the saved homeserver, so the config was stored and read back.
        assertEquals("https://matrix.example", input(a, "Homeserver，例如 https://matrix.org").text.toString())
    }

    @Test
    fun roomsCreateJoinIdentityDelete() {
        val a = loggedIn()
        openHub(a, "群聊")
        waitText(a, "产品讨论")
        assertFalse(has(a, "运维值班"))
        click(a, "创建房间")
        input(a, "房间名称").setText("周末计划")
        input(a, "邀请码，可留空自动生成").setText("wkd1")
        click(a, "创建")
        waitToast("已创建 周末计划")
        // The lowercase code typed at creation is shown uppercased.
        waitText(a, "邀请码  WKD1")
        click(a, "邀请码加入")
        input(a, "邀请码").setText("ops7f3")
        click(a, "加入")
        waitToast("已加入 运维值班")
        waitText(a, "运维值班")
        click(a, "身份")
        input(a, "群聊显示名").setText("小王")
        click(a, "保存")
        // The display name is checked in the store right away, with no wait for a request.
        assertEquals("小王", a.store.groupChatUserName)
        clickNear(a, "周末计划", "删除")
        click(a, "删除")
        waitToast("已删除")
        waitFor("room gone") { has(a, "运维值班") && !has(a, "周末计划") }
    }

    @Test
    fun roomGoneBeforeItOpensIsReported() {
        val a = loggedIn()
        openHub(a, "群聊")
        waitText(a, "产品讨论")
        // The room is deleted on the server while the list still shows it, so entering must report
        // the missing room.
        HermesApi().deleteGroupChatRoom(a.store.auth, "room-product") // from another device
        clickNear(a, "产品讨论", "进入")
        waitToast("加载群聊详情失败：功能不可用或当前服务端版本不支持：房间 room-product 不存在")
    }

    @Test
    fun roomLiveTypingStreamedReplyAndRetry() {
        val a = loggedIn()
        openHub(a, "群聊")
        clickNear(a, "产品讨论", "进入")
        waitText(a, "新版本的登录页大家看过了吗？")
        // Counts the app's own connection as the one member online.
        waitLive("joined") { has(a, "1 人在线") }
        val seen = CopyOnWriteArrayList<String>()
        // forceNew gives this client its own connection instead of sharing the app's, and its auth
        // carries the token, a user id and a name.
        val alice = IO.socket("$serverUrl/group-chat", IO.Options().apply {
            forceNew = true
            auth = mapOf("token" to a.store.auth.token, "userId" to "alice", "name" to "Alice")
        })
        // Records which events this second member receives, to check the reply reached others too.
        listOf("message", "message_stream_delta").forEach { event -> alice.on(event) { seen += event } }
        alice.on(Socket.EVENT_CONNECT) {
            // Typing is sent only from the join ack, so the server already has this member in the
            // room.
            alice.emit("join", JSONObject().put("roomId", "room-product"), Ack { alice.emit("typing", JSONObject().put("roomId", "room-product")) })
        }
        alice.connect()
        try {
            waitLive("typing") { has(a, "Alice 正在输入") }
            input(a, "输入群聊内容").setText("大家好 @hermes")
            click(a, "发送")
            // The streamed reply must keep its spaces, and the user's own message must have left
            // the sending state.
            waitLive("streamed reply, spaces kept") { has(a, "回复中") && has(a, "@Hermes Android 收") }
            assertFalse(has(a, "发送中"))
            input(a, "输入群聊内容").setText("@hermes 再问一次")
            click(a, "发送")
            // A second mention while the reply is still streaming is refused, and the message
            // stays marked as failed.
            waitLive("refused send") { has(a, "发送失败") }
            assertEquals("发送失败：hermes 正在回复，请稍后再 @ 它", toast())
            waitLive("reply done") { has(a, "Hermes Android 收到：「大家好」") && !has(a, "回复中") }
            // Retrying after the first reply ends resends the failed message, which then gets its
            // own reply.
            click(a, "重试")
            waitLive("retried") { has(a, "收到：「再问一次」") && !has(a, "发送失败") && !has(a, "发送中") }
            assertTrue(seen.contains("message") && seen.contains("message_stream_delta"))
        } finally {
            // Closed in finally so this socket never outlives the test, even when a wait fails.
            alice.close()
        }
    }

    @Test
    fun openWebAndCopyText() {
        val a = loggedIn()
        openHub(a, "渠道")
        waitText(a, "Telegram")
        click(a, "Web 设置")
        // The web settings button starts a VIEW intent at the server's channels route.
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("$serverUrl/#/hermes/channels", started.dataString)
        clickNear(a, "Telegram", "复制ID")
        assertEquals("telegram", clip(a))
        assertEquals("已复制", toast())
    }
}
