/*
 * Checks the kanban and logs hub pages in the UI, and how HermesApi reads the JSON of its kanban
 * and log calls. UI tests pick boards, statuses, tasks and files by their labels, then wait for
 * the redrawn page, and also read the activity's kanbanBoard and kanbanStatus after picking.
 * Answer tests use OneAnswer to return a fixed body and record each request; a plain JDK
 * HttpServer is used where only one of readLog's two paths should answer.
 */
package com.dorverel.hermesandroid

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KanbanLogsTest : AppTest() {
    private val api = HermesApi()

    @Test
    fun kanbanShowsBoardsPicksOneAndFiltersByStatus() {
        val activity = loggedIn()
        openHub(activity, "看板")
        waitText(activity, "整理每日简报模板")
        // Each status column header shows its name and a task count.
        assertTrue(has(activity, "进行中 · 1"))
        click(activity, "运维")
        waitFor("the ops board") { has(activity, "备份配置目录") && !has(activity, "整理每日简报模板") }
        click(activity, "阻塞")
        waitFor("blocked tasks only") { has(activity, "升级 Node 运行时") && !has(activity, "备份配置目录") }
        // The picked board and status are kept on the activity as ops and blocked.
        assertEquals("ops" to "blocked", activity.kanbanBoard to activity.kanbanStatus)
    }

    @Test
    fun aTaskIsCreatedOpenedAndMoved() {
        val activity = loggedIn()
        openHub(activity, "看板")
        waitText(activity, "待办 · 1")
        click(activity, "新建任务")
        click(activity, "创建")
        // An empty title is refused on the form without creating a task.
        assertTrue(has(activity, "请输入任务标题"))
        input(activity, "任务标题").setText("写周报")
        click(activity, "创建")
        waitText(activity, "待办 · 2")
        click(activity, "写周报")
        waitText(activity, "没有描述")
        click(activity, "已完成")
        waitFor("the task under 已完成") {
            val texts = textViews(activity).map { it.text.toString() }
            // The column header must come before the task; a missing header or task gives -1, and
            // either way the range check fails.
            texts.indexOf("已完成 · 2") in 0 until texts.indexOf("写周报")
        }
        assertTrue(has(activity, "待办 · 1"))
    }

    @Test
    fun logsOpenAFileReadAgainWithAnotherCountAndFilter() {
        val activity = loggedIn()
        openHub(activity, "日志")
        click(activity, "server.log")
        waitText(activity, "INFO auth login admin")
        // The first read does not yet hold its own access line.
        assertFalse(has(activity, "GET /api/hermes/logs/server.log 200"))
        click(activity, "100 行")
        // Read again, the file now holds the line of the first read.
        waitText(activity, "GET /api/hermes/logs/server.log 200")
        input(activity, "筛选日志").setText("LOGIN ADMIN")
        // The filter ignores case and reports how many lines match.
        waitText(activity, "匹配 1 /")
        assertFalse(has(activity, "GET /api/hermes/logs/server.log 200"))
    }

    @Test
    fun kanbanAnswersAreRead() {
        OneAnswer(200, """[{"name": "Ops"}, {"slug": "x", "name": "", "icon": "🛠"}, {"icon": "?"}]""").use {
            val boards = api.fetchKanbanBoards(it.auth)
            // A board with no slug takes its name as slug, an icon is put before the label, a
            // blank name falls back to the slug, and a board with neither slug nor name is
            // dropped.
            assertEquals(listOf("Ops" to "Ops", "x" to "🛠 x"), boards.map { board -> board.slug to board.label })
        }
        OneAnswer(200, """{"tasks": [{"task_id": "7", "description": "d"}, {"title": "no id"}]}""").use {
            val task = api.fetchKanbanTasks(it.auth, "a b", "in progress").single()
            assertEquals(HermesKanbanTask("7", "Untitled", "todo", "d", raw = task.raw), task)
            // Board and status are form-encoded, so their spaces become plus signs.
            assertEquals("/api/hermes/kanban?board=a+b&status=in+progress", it.asked.single().path)
        }
        OneAnswer(200, """{"task": {"title": "no id"}}""").use {
            val task = api.fetchKanbanTaskDetail(it.auth, "b", "9")
            // A detail without an id takes the requested id, which also stands in as the missing
            // title.
            assertEquals(listOf("9", "9", "todo"), listOf(task.id, task.title, task.status))
            api.moveKanbanTask(it.auth, "b", "9", "done")
            // A move is a bulk POST carrying a one-item id list and the new status.
            assertEquals(OneAnswer.Asked("POST", "/api/hermes/kanban/tasks/bulk?board=b", """{"ids":["9"],"status":"done"}"""), it.asked.last())
        }
    }

    @Test
    fun logAnswersAreRead() {
        OneAnswer(200, """{"logs": [{"file": "a.log", "size": 12}, {"name": ""}]}""").use {
            // file is read as the name and size as text, and the row with a blank name is dropped.
            assertEquals(listOf(HermesLogFileRow("a.log", "12", "")), api.fetchLogFiles(it.auth))
        }
        OneAnswer(200, """{"entries": [{"raw": "R"}, {"timestamp": "t", "level": "INFO", "logger": "", "message": "m"}, {}]}""").use {
            // raw is used as it stands; otherwise timestamp, level and message are joined with the
            // blank logger skipped, and the empty entry adds no line.
            assertEquals("R\nt INFO m", api.readLog(it.auth, "a b.log", 5))
            // The file name in the path uses %20 for a space, unlike the query's plus sign.
            assertEquals("/api/hermes/logs/a%20b.log?lines=5", it.asked.single().path)
        }
    }

    @Test
    fun readLogFallsBackToThePlainReadPath() {
        OneAnswer(404, """{"error": "gone"}""").use {
            val error = runCatching { api.readLog(it.auth, "x.log", 5) }.exceptionOrNull()
            assertEquals(404, (error as HermesHttpException).code)
            // After the first path fails, the plain read path is tried with file, limit and
            // tail=1; both fail here, so a 404 is still thrown.
            assertEquals(listOf("/api/hermes/logs/x.log?lines=5", "/api/hermes/logs/read?file=x.log&limit=5&tail=1"), it.asked.map { asked -> asked.path })
        }
        // Only the plain path answers: its lines, blank ones dropped.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every other path answers 500 with no body, so the first read always fails.
        server.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        server.createContext("/api/hermes/logs/read") { exchange ->
            val bytes = """{"lines": ["a", "", "b"]}""".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val auth = AuthState("http://127.0.0.1:${server.address.port}", "token", "default", "admin", "", true)
            assertEquals("a\nb", api.readLog(auth, "x.log", 5))
        } finally {
            server.stop(0)
        }
    }
}
