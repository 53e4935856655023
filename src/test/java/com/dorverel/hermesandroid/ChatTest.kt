/*
 * Tests the chat tab end to end through the AppTest helpers, and tests HermesApi's parsing of
 * conversations, messages and models. The UI tests start logged in and drive the screen by its
 * visible text. They wait until replies that come back on the main looper show up. The parsing
 * tests call the API directly against a one-off answer with a given status and body, then check
 * both the parsed result and the requests that were received.
 */
package com.dorverel.hermesandroid

import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    /**
     * Sends through the keyboard's send action rather than a button, then idles once so the
     * handler runs.
     */
    private fun send(activity: MainActivity, text: String) {
        val box = input(activity, "输入消息")
        box.setText(text)
        box.onEditorAction(EditorInfo.IME_ACTION_SEND)
        idle()
    }

    @Test
    fun chatHomeListsAndSearchesConversations() {
        val activity = loggedIn()
        waitText(activity, "周报整理")
        assertTrue(has(activity, "部署检查"))
        // One idle is enough for the search filter to apply, after which the conversation that
        // does not match must be gone.
        input(activity, "搜索对话").setText("部署")
        idle()
        assertTrue(has(activity, "部署检查"))
        assertFalse(has(activity, "周报整理"))
    }

    @Test
    fun aConversationOpensWithItsMessagesAndANewOneStartsEmpty() {
        val activity = loggedIn()
        click(activity, "周报整理")
        waitText(activity, "这周的周报分三部分")
        waitText(activity, "已连接")
        click(activity, "返回")
        click(activity, "新对话")
        waitText(activity, "暂无消息")
    }

    @Test
    fun aSentMessageStreamsItsReplyCanBeAbortedAndIsStored() {
        val activity = loggedIn()
        click(activity, "新对话")
        // A single space counts as empty, and the toast is read straight away with no waiting.
        send(activity, " ")
        assertEquals("消息不能为空，请先输入内容", toast())
        send(activity, "你好 Hermes")
        waitText(activity, "回复完成")
        assertTrue(has(activity, "你说的是「你好 Hermes」"))
        // The long message is meant to keep the reply running until 中止 is pressed; reopening the
        // conversation afterwards must still show both sent messages.
        send(activity, "一段很长的输入".repeat(20))
        waitText(activity, "运行中")
        click(activity, "中止")
        waitText(activity, "已中止")
        click(activity, "返回")
        click(activity, "你好 Hermes")
        waitText(activity, "你说的是「你好 Hermes」")
        assertTrue(has(activity, "一段很长的输入一段很长的输入"))
    }

    @Test
    fun approvalAndClarifyRequestsAreAnswered() {
        val activity = loggedIn()
        click(activity, "新对话")
        // This message is expected to raise an approval request, which is answered with 允许一次; the
        // question after it is expected to raise a clarify request.
        send(activity, "!ls -la")
        click(activity, "允许一次")
        waitText(activity, "已批准（once）并执行「ls -la」")
        waitText(activity, "回复完成")
        send(activity, "天气怎么样？")
        waitText(activity, "需要澄清")
        click(activity, "简短回答")
        waitText(activity, "按你的回答「简短回答」")
    }

    @Test
    fun conversationsAreRenamedAndDeleted() {
        val activity = loggedIn()
        input(activity, "搜索对话").setText("部署")
        click(activity, "重命名")
        input(activity, "会话标题").setText("部署复盘")
        click(activity, "保存")
        // The rename must produce its toast and show the new title while the session count stays
        // at 3.
        waitFor("renamed") { toast() == "已重命名" && has(activity, "会话  3") && has(activity, "部署复盘") }
        input(activity, "搜索对话").setText("部署复盘")
        click(activity, "删除")
        click(activity, "确认删除")
        waitFor("deleted") { toast() == "已删除" && has(activity, "周报整理") && !has(activity, "部署复盘") }
    }

    @Test
    fun theChatModelIsChosenWithSearchOrLeftToTheServer() {
        val activity = loggedIn()
        click(activity, "模型：服务器默认")
        input(activity, "搜索模型").setText("haiku")
        idle()
        assertFalse(has(activity, "OpenAI / gpt-4.1"))
        click(activity, "Anthropic / claude-haiku-4")
        waitText(activity, "模型：anthropic / claude-haiku-4")
        // The stored id joins provider and model with ::, while the button label joins them with "
        // / ".
        assertEquals("anthropic::claude-haiku-4", activity.store.getSelectedModelId())
        click(activity, "新对话")
        send(activity, "hi")
        waitText(activity, "由 claude-haiku-4 作答")
        click(activity, "切换模型")
        click(activity, "服务器默认")
        // Choosing 服务器默认 stores an empty id.
        waitFor("server default") { activity.store.getSelectedModelId() == "" }
    }

    @Test
    fun conversationsAndMessagesAreParsed() {
        OneAnswer(
            200,
            """{"sessions":[{"id":"a","title":"null","preview":"p","model":"m","provider":"x","started_at":5,"message_count":3},
            {"session_id":"b","title":"T","last_active":9},{"title":"no id"}]}""",
        ).use { server ->
            val sessions = HermesApi().fetchConversations(server.auth)
            // A title of "null" becomes empty, session_id and last_active are accepted in place of
            // id and started_at, message_count defaults to 0, and the entry without an id is
            // dropped.
            assertEquals(listOf(HermesChatSession("a", "", "p", "m", "x", 5, 3), HermesChatSession("b", "T", "", "", "", 9, 0)), sessions)
            // displayTitle falls back to the preview when the title is empty.
            assertEquals("p", sessions[0].displayTitle)
            assertTrue(server.asked.single().path.contains("source=cli"))
        }
        OneAnswer(500, "{}").use { server ->
            assertTrue(runCatching { HermesApi().fetchConversations(server.auth) }.isFailure)
            // After a 500, the client asks once more without the source parameter and then fails,
            // so exactly two requests are seen.
            assertEquals(listOf(true, false), server.asked.map { it.path.contains("source=") })
        }
        OneAnswer(
            200,
            """{"messages":[{"id":"1","role":"user","content":"hi","timestamp":7},
            {"role":"assistant","content":[{"type":"text","text":"see"},{"type":"image","name":"a.png"},{"type":"file","path":"/f.txt"},{"type":"tool","text":"x"},{"type":"text","text":" "}]},
            {"role":"","content":"dropped"},{"role":"tool","content":{"text":"done"}},{"role":"system","content":null}]}""",
        ).use { server ->
            val messages = HermesApi().fetchConversationMessages(server.auth, "s")
            // Text parts are joined with newlines and image and file parts get labels, while tool
            // parts and blank text parts are left out. A message with an empty role is dropped,
            // object content yields its text field, and null content gives an empty string.
            assertEquals(listOf("hi", "see\n[图片] a.png\n[文件] /f.txt", "done", ""), messages.map { it.content })
            // Messages without an id get sessionId-index ids, where the index counts the raw list
            // including the dropped message, hence s-3 and s-4.
            assertEquals(listOf("1", "s-1", "s-3", "s-4"), messages.map { it.id })
            assertEquals("s", messages[0].sessionId)
        }
        // A 404 yields an empty list, while a 500 throws HermesHttpException.
        OneAnswer(404, """{"error":"gone"}""").use { assertEquals(emptyList<HermesChatMessage>(), HermesApi().fetchConversationMessages(it.auth, "s")) }
        OneAnswer(500, "{}").use { server ->
            assertTrue(runCatching { HermesApi().fetchConversationMessages(server.auth, "s") }.exceptionOrNull() is HermesHttpException)
        }
    }

    @Test
    fun modelsAreGroupedDedupedAndOrdered() {
        OneAnswer(
            200,
            """{"providers":[{"provider":"zeta","label":"Z","models":["b","a",{"id":"c","context_tokens":9},""]},
            {"id":"alpha","models":[{"model":"m","meta":{"context_limit":7,"preview":true}}]},{"provider":"zeta","models":["a"]}],
            "models":["ignored"]}""",
        ).use { server ->
            val models = HermesApi().fetchModels(server.auth)
            // Providers with the same name are merged, the duplicate "a" is kept once, a blank
            // model name is dropped, and the ids come out sorted by provider, then by model.
            assertEquals(listOf("alpha::m", "zeta::a", "zeta::b", "zeta::c"), models.map { it.id })
            // id stands in for provider and model for the model name, the label falls back to
            // provider / model, and the meta object supplies context_limit and preview.
            assertEquals(HermesModel("alpha::m", "m", "alpha", "alpha / m", 7, true), models[0])
            assertEquals("Z / a", models[1].label)
            assertEquals(9, models[3].contextTokens)
        }
        // With an empty providers list, groups are ignored and the top-level models are used,
        // strings and objects alike, sorted by id and without a provider prefix.
        OneAnswer(200, """{"providers":[],"groups":[{"provider":"x","models":["y"]}],"models":[{"id":"h","label":"H"},"g"]}""").use {
            assertEquals(listOf(HermesModel("g", "g", "", "g"), HermesModel("h", "h", "", "H")), HermesApi().fetchModels(it.auth))
        }
    }
}
