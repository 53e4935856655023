/*
 * Tests the scheduled-jobs page, the TaskMonitorService notification and job parsing in HermesApi.
 * UI tests open the jobs hub, act through visible labels and then wait for a toast followed by a
 * reloaded list; server state is also changed or read directly through HermesApi to check what the
 * page shows or sent. The monitor helper builds the service, waits for its first notification with
 * id 1001 and destroys it, so each call reflects the jobs at that moment. Parsing tests feed fixed
 * JSON through OneAnswer to pin down field fallbacks, status labels and notification wording.
 */
package com.dorverel.hermesandroid

import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class JobsTest : AppTest() {
    /**
     * Opens the jobs hub and waits until a known job is listed.
     */
    private fun jobsPage(): MainActivity = loggedIn().also { openHub(it, "任务"); waitText(it, "论文速读") }

    /** Waits for the toast, then for the list to come back showing cond. */
    private fun after(activity: MainActivity, toast: String, cond: () -> Boolean) {
        waitFor("toast \"$toast\"") { toast() == toast }
        // Requiring the loading label to be gone keeps cond from matching the list as it was
        // before the reload.
        waitFor("the reloaded list") { !has(activity, "加载中") && cond() }
    }

    @Test
    fun listShowsJobsWithSummaryAndReloads() {
        val activity = jobsPage()
        listOf("每日新闻摘要", "容器日志巡检", "已暂停", "已调度", "失败", "提示词要求失败", "0 9 * * *")
            .forEach { assertTrue(it, has(activity, it)) }
        // The job is added on the server behind the page, so only the refresh can bring it in.
        HermesApi().createJob(activity.store.auth, JSONObject().put("name", "夜间备份").put("schedule", "0 2 * * *"))
        click(activity, "刷新")
        waitText(activity, "夜间备份")
    }

    @Test
    fun createRefusesMissingFieldsThenSavesAndEdits() {
        val activity = jobsPage()
        click(activity, "新建任务")
        click(activity, "保存")
        // Fields are checked before any request, name first, then schedule.
        assertEquals("请填写任务名称", toast())
        input(activity, "任务名称").setText("晨间简报")
        click(activity, "保存")
        assertTrue(toast()!!.startsWith("请填写调度"))
        input(activity, "调度，如 0 9 * * * 或 every 2h").setText("every 2h")
        input(activity, "提示词").setText("整理待办，列出三件要事")
        input(activity, "重复次数，留空为不限").setText("3")
        click(activity, "选择")
        waitText(activity, "docker-logs")
        val names = textViews(activity).map { it.text.toString() }
            .filter { it in setOf("web-search", "notes", "arxiv", "Backup", "docker-logs", "old-summarizer") }
        // Pins the exact order in which the skill picker lists skills.
        assertEquals(listOf("web-search", "notes", "old-summarizer", "Backup", "docker-logs", "arxiv"), names)
        click(activity, "arxiv")
        click(activity, "notes")
        // Picked skills are joined with a comma and space, in click order.
        assertEquals("arxiv, notes", input(activity, "技能，逗号分隔").text.toString())
        click(activity, "关闭")
        click(activity, "保存")
        after(activity, "已创建 晨间简报") { has(activity, "every 2h") }
        click(activity, "编辑")
        input(activity, "任务名称").setText("晨间简报 2")
        click(activity, "保存")
        after(activity, "已保存 晨间简报 2") { has(activity, "晨间简报 2") }
        val raw = HermesApi().request(activity.store.auth, "/api/hermes/jobs")
        // The stored job carries the picked skills as an array and the repeat count as times.
        assertTrue(raw, raw.contains("\"skills\":[\"arxiv\",\"notes\"]") && raw.contains("\"times\":3"))
    }

    @Test
    fun resumeRunPauseAndConfirmedDelete() {
        val activity = jobsPage()
        click(activity, "恢复")
        // Once resumed, the job no longer offers the resume button.
        after(activity, "已恢复 论文速读") { !has(activity, "恢复") }
        click(activity, "运行")
        after(activity, "已开始运行 论文速读") { has(activity, "运行中") }
        click(activity, "暂停")
        after(activity, "已暂停 论文速读") { has(activity, "恢复") }
        click(activity, "更多")
        click(activity, "删除")
        waitText(activity, "删除「论文速读」后")
        click(activity, "确认")
        after(activity, "已删除 论文速读") { !has(activity, "论文速读") && has(activity, "每日新闻摘要") }
    }

    @Test
    fun runNowRecordsARunWhoseOutputOpens() {
        val activity = jobsPage()
        click(activity, "运行")
        // Polls the server until the job has two runs; the longer timeout leaves room for the run
        // to finish.
        waitFor("the run to finish", 20_000) { HermesApi().fetchCronRuns(activity.store.auth, "paper-notes").size == 2 }
        click(activity, "更多")
        click(activity, "运行记录")
        // Each run row ends with its size in bytes, which is how the two rows are counted.
        waitFor("two runs") { textViews(activity).count { it.text.endsWith("字节") } == 2 }
        click(activity, ".md")
        waitText(activity, "2. 已完成：整理成笔记")
        assertTrue(has(activity, "# 任务运行：论文速读"))
    }

    /** Starts the monitor, waits for its first poll and gives the notification's title and text. */
    private fun monitor(): Pair<String, String> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Cancelling first keeps the wait from accepting a notification left by an earlier call.
        manager.cancel(1001)
        val controller = Robolectric.buildService(TaskMonitorService::class.java).create()
        fun shown() = shadowOf(manager).getNotification(1001)?.extras
        fun text() = shown()?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        try {
            // The first poll is done once the text carries the update stamp or reports being
            // logged out.
            waitFor("the monitor's poll") { text().contains("更新") || text() == "未登录" }
            return shown()!!.getCharSequence(Notification.EXTRA_TITLE).toString() to text()
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun monitorStartedOnceLoggedInSumsJobsAsTheyChange() {
        val activity = loggedIn()
        // Logging in starts the monitor service and asks for the notification permission.
        assertEquals(TaskMonitorService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val (title, text) = monitor()
        // Two jobs are scheduled, and the text begins with one failure and the next run.
        assertEquals("Hermes：2 个任务已调度", title)
        assertTrue(text, text.startsWith("失败 1 · 下次 "))
        val api = HermesApi()
        api.pauseJob(activity.store.auth, "news-digest")
        // Pausing one job drops the scheduled count to one; running another switches the title to
        // the running count.
        assertEquals("Hermes：1 个任务已调度", monitor().first)
        api.runJob(activity.store.auth, "log-check")
        assertEquals("Hermes：1 个任务运行中", monitor().first)
    }

    @Test
    fun jobsParseWithTheScheduleRules() {
        val body = """{"jobs": [
            {"job_id": "a", "name": " null ", "schedule": {"expr": "", "run_at": "2030-01-01T00:00:00Z", "display": "d"}, "deliver": ""},
            {"id": "b", "name": "B", "schedule": {"display": "每天"}, "enabled": false, "last_error": "boom"},
            {"id": "c", "schedule": null, "schedule_display": "fallback"},
            {"id": "d", "schedule": "0 9 * * *", "schedule_display": "ignored"},
            {"id": "e", "schedule": {"expr": "every 1h", "display": "x"}}
        ]}"""
        OneAnswer(200, body).use { server ->
            val jobs = HermesApi().fetchJobs(server.auth)
            assertEquals("/api/hermes/jobs?include_disabled=true", server.asked.single().path)
            assertEquals(listOf("a", "b", "c", "d", "e"), jobs.map { it.id })
            // A non-blank expr wins, then run_at, then display; with no schedule object,
            // schedule_display is used, and a plain string schedule wins over it.
            assertEquals(listOf("2030-01-01T00:00:00Z", "每天", "fallback", "0 9 * * *", "every 1h"), jobs.map { it.schedule })
            // A name of " null " counts as missing and becomes Untitled, and an empty deliver
            // becomes origin.
            assertEquals("Untitled", jobs[0].name)
            assertEquals("origin", jobs[0].deliver)
            // enabled defaults to true when the field is absent.
            assertEquals(listOf(true, false), jobs.take(2).map { it.enabled })
            assertEquals("boom", jobs[1].lastError)
        }
    }

    @Test
    fun statusLabelPutsStateBeforeEnabled() {
        // enabled is false here while state is running.
        val job = HermesJob("i", "n", "s", "", "origin", "", "", false, "running", "", "", "", "")
        // State is checked before enabled: running and paused show as such even when disabled, and
        // only scheduled falls back to the enabled flag.
        assertEquals("运行中", job.statusLabel)
        assertEquals("已暂停", job.copy(state = "paused").statusLabel)
        assertEquals("已禁用", job.copy(state = "scheduled").statusLabel)
        assertEquals("已调度", job.copy(state = "scheduled", enabled = true).statusLabel)
    }

    @Test
    fun monitorTitleAndTextRules() {
        val store = HermesStore(RuntimeEnvironment.getApplication())
        // With no saved login the monitor shows its plain title and a not-logged-in text.
        assertEquals("Hermes 任务监控" to "未登录", monitor())
        val jobs = """{"jobs": [
            {"id": "1", "name": "A", "state": "running", "next_run_at": "2030-01-03T00:00:00Z"},
            {"id": "2", "name": "B", "state": "scheduled", "last_status": "FAILED", "next_run_at": "2030-01-02T00:00:00Z"},
            {"id": "3", "name": "C", "state": "paused", "enabled": false, "last_error": "x", "next_run_at": "2030-01-01T00:00:00Z"}
        ]}"""
        OneAnswer(200, jobs).use { server ->
            store.auth = server.auth
            val (title, text) = monitor()
            assertEquals("Hermes：1 个任务运行中", title)
            // Both the FAILED status and the paused job's last_error count as failures, and next
            // is the earliest next_run_at outside the paused, disabled job.
            assertTrue(text, text.startsWith("失败 2 · 下次 2030-01-02T00:00:00Z · 更新 "))
        }
        OneAnswer(200, """{"jobs": [{"id": "3", "state": "paused"}, {"id": "4", "enabled": false}]}""").use { server ->
            store.auth = server.auth
            val (title, text) = monitor()
            // With no enabled jobs the title says so, and the text holds only the update stamp.
            assertEquals("Hermes：暂无启用任务", title)
            assertTrue(text, text.startsWith("更新 "))
        }
    }
}
