/*
 * Drives the coding-agent, usage, performance and preview-update hub pages of a logged-in
 * MainActivity through the AppTest helpers. It also checks HermesApi's request bodies and response
 * parsing against a OneAnswer server. The UI tests click labels and wait for texts, so they depend
 * on what the test backend returns. The parsing tests feed one fixed JSON answer to every call,
 * then read server.asked in call order.
 */
package com.dorverel.hermesandroid

import android.content.ClipboardManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MorePagesTest : AppTest() {
    @Test
    fun codingAgentInstallLaunchCopyRemove() {
        val activity = loggedIn()
        openHub(activity, "编程智能体")
        waitText(activity, "@openai/codex")
        click(activity, "安装")
        waitText(activity, "0.21.0")
        click(activity, "启动")
        input(activity, "提供商（可留空）").setText("openai")
        input(activity, "模型（可留空）").setText("o3")
        click(activity, "准备命令")
        waitText(activity, "codex --model 'o3'")
        // The prepared command must point into a workspace path that carries normalizedProfile
        // followed by the agent id.
        assertTrue(has(activity, "/${activity.store.auth.normalizedProfile}/codex"))
        click(activity, "复制命令")
        val copied = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The clipboard must hold the whole command: a leading cd into the workspace, then the
        // same codex command shown on screen.
        assertTrue(copied, copied.startsWith("cd ") && copied.endsWith("codex --model 'o3'"))
        click(activity, "关闭")
        click(activity, "移除")
        waitText(activity, "未安装")
    }

    @Test
    fun usageShowsTheServersSevenDaysCountedFromRuns() {
        val activity = loggedIn()
        click(activity, "新对话")
        // Sending through the IME send action makes one run, which the usage page should then
        // count.
        input(activity, "输入消息").apply { setText("统计一下") }.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND)
        waitText(activity, "回复完成")
        click(activity, "返回")
        openHub(activity, "用量")
        waitText(activity, "运行  1 次")
        // Seven day rows are expected, and only one may show a single run, so the chat above lands
        // on exactly one day.
        assertEquals(7, textViews(activity).count { it.text.contains(" 次 · ") })
        assertEquals(1, textViews(activity).count { it.text.contains("  1 次 · ") })
    }

    @Test
    fun performanceShowsSystemProcessBridgeAndSessions() {
        val activity = loggedIn()
        openHub(activity, "性能")
        waitText(activity, "CPU 核心")
        listOf("Web 进程", "Broker  运行中 · 就绪", "运行中 0 / 1", "活跃  3", "demoprofile").forEach { assertTrue(it, has(activity, it)) }
    }

    @Test
    fun previewRunsThroughItsStatesAndRefusesInWords() {
        val activity = loggedIn()
        openHub(activity, "预览更新")
        waitText(activity, "v0.8.5")
        // With no tag chosen, prepare must be refused with a message; the second stop at the end
        // must likewise say nothing is running.
        click(activity, "准备")
        waitText(activity, "请先选择一个版本标签")
        click(activity, "v0.8.5 · 19fa6c0")
        click(activity, "准备")
        waitText(activity, "已准备 v0.8.5")
        click(activity, "安装")
        waitText(activity, "已安装 v0.8.5 的依赖")
        click(activity, "启动")
        waitText(activity, "http://127.0.0.1:5173")
        click(activity, "停止")
        waitText(activity, "已停止 v0.8.5")
        click(activity, "停止")
        waitText(activity, "预览没有在运行")
    }

    @Test
    fun launchBodyIsScopedOnlyWithProviderAndModel() {
        val answer = """{"agent_id":"codex","mode":"scoped","workspace_dir":"/w/codex","shell_command":"cd /w && codex","native_terminal":true}"""
        OneAnswer(200, answer).use { server ->
            val result = HermesApi().prepareCodingAgentLaunch(server.auth, "claude-code", "anthropic", "m1")
            HermesApi().prepareCodingAgentLaunch(server.auth, "codex", "openai", "", native = true)
            val (scoped, global) = server.asked
            assertEquals("/api/coding-agents/claude-code/launch/prepare", scoped.path)
            val body = JSONObject(scoped.body)
            // With provider and model given, the body is mode scoped, and apiMode gets
            // anthropic_messages for claude-code.
            assertEquals(listOf("scoped", "anthropic", "m1", "anthropic_messages"), listOf("mode", "provider", "model", "apiMode").map(body::getString))
            assertEquals("/api/coding-agents/codex/launch/native", global.path)
            // An empty model with native = true goes to the native endpoint with only mode global
            // and profile default.
            assertEquals("""{"mode":"global","profile":"default"}""", global.body)
            assertEquals(listOf("codex", "/w/codex", "cd /w && codex"), listOf(result.agentId, result.workspaceDir, result.shellCommand))
            assertTrue(result.nativeTerminal)
        }
        assertEquals("codex_responses", HermesApi.defaultCodingAgentApiMode("codex"))
    }

    @Test
    fun performanceParsingCountsWorkersAndProfiles() {
        val worker = """{"pid":7,"profile":"","running":%s,"memory_rss_bytes":3000000000,"session_count":2}"""
        val answer = """{"web":{"pid":5,"memory":{"rss":42}},"bridge":{"broker":{"running":true},
            "workers":[${worker.format("true")},${worker.format("false")},1]},
            "sessions":{"active":3,"by_profile":{"a":2,"b":"x"}}}"""
        OneAnswer(200, answer).use { server ->
            val snapshot = HermesApi().fetchPerformanceRuntime(server.auth)
            // The third workers entry is a bare number, not an object, so it is not counted; of
            // the two objects, one is running.
            assertEquals(2 to 1, snapshot.workerCount to snapshot.runningWorkerCount)
            val process = snapshot.bridge.workers.first().process
            // An empty profile reads as default, and a resident size above the Int range must
            // survive as a Long.
            assertEquals(listOf("default", 3_000_000_000L, 2), listOf(process.profile, process.memoryRssBytes, snapshot.bridge.workers.first().sessionCount))
            assertEquals(42L, snapshot.web.rssMemoryBytes)
            assertNull(snapshot.bridge.brokerProcess)
            // The non-numeric count for b in by_profile reads as 0 instead of failing the
            // snapshot.
            assertEquals(mapOf("a" to 2, "b" to 0), snapshot.sessions.byProfile)
        }
    }

    @Test
    fun previewParsingAndActionBodies() {
        OneAnswer(200, """{"current_tag":"v1","has_package":true,"success":false,"tags":[{"name":"v1","sha":"ab"},{"name":""},{"sha":"cd"}]}""").use { server ->
            val api = HermesApi()
            val status = api.runPreviewAction(server.auth, "install", "v1")
            assertEquals("v1" to true, status.currentTag to status.hasPackage)
            // The answer has success false but no field for the last action, so lastActionSuccess
            // stays null.
            assertNull(status.lastActionSuccess)
            assertEquals(false, status.success)
            assertFalse(status.hasActiveAction)
            api.runPreviewAction(server.auth, "prepare", "v1")
            // Tags with an empty or missing name are dropped.
            assertEquals(listOf(HermesPreviewTag("v1", "ab")), api.fetchPreviewTags(server.auth))
            // Install sends an empty body, while prepare sends the tag as JSON; the third request,
            // for tags, is left unchecked.
            assertEquals(listOf("", """{"tag":"v1"}"""), server.asked.take(2).map { it.body })
            assertEquals("/api/hermes/update/preview/prepare", server.asked[1].path)
        }
    }
}
