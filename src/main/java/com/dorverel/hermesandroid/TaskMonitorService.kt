/*
 * Runs a foreground service that polls the Hermes server for jobs and shows their state in one
 * ongoing notification. onCreate and onStartCommand both enter the foreground and call
 * startPolling, which creates a single-thread scheduler only once. Each tick runs pollJobs, which
 * reads the saved auth from HermesStore, fetches jobs through HermesApi and rewrites the
 * notification under the same id. The polling flag keeps polls from overlapping, and the destroyed
 * flag stops posting once onDestroy has shut the scheduler down.
 */
package com.dorverel.hermesandroid

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class TaskMonitorService : Service() {
    private val api = HermesApi()
    private lateinit var store: HermesStore
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Set by compareAndSet at the start of pollJobs and cleared in its finally block, so a second
     * tick returns at once while a poll is running.
     */
    private val polling = AtomicBoolean(false)
    /**
     * Volatile because onDestroy writes it on the main thread while updateNotification reads it on
     * the scheduler thread.
     */
    @Volatile private var destroyed = false

    override fun onCreate() {
        super.onCreate()
        store = HermesStore(this)
        ensureChannel()
        startAsForeground(notification("Hermes 任务监控", "正在读取任务状态", "正在读取任务状态"))
        startPolling()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start request re-enters the foreground, but startPolling returns early once a
        // scheduler exists, so repeated starts never add another poller.
        startAsForeground(notification("Hermes 任务监控", "正在读取任务状态", "正在读取任务状态"))
        startPolling()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        destroyed = true
        // shutdownNow interrupts a poll in progress; its finally block still resets the polling
        // flag.
        scheduler?.shutdownNow()
        scheduler = null
        super.onDestroy()
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Hermes 任务监控",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "显示 Hermes Android 正在监控任务状态"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun notification(title: String, text: String, bigText: String): Notification {
        val builder = Notification.Builder(this, CHANNEL_ID)
        val openIntent = Intent(this, MainActivity::class.java)
        // With request code 0 and the same intent, every rebuild reuses one PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(this, 0, openIntent, pendingFlags)
        return builder
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(bigText))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    private fun startAsForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the service type is passed explicitly as data sync.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startPolling() {
        if (scheduler != null) return
        // The first poll runs immediately. Because the delay is fixed, each later poll starts 30
        // seconds after the previous one finishes, so a slow fetch stretches the interval.
        scheduler = Executors.newSingleThreadScheduledExecutor().also { exec ->
            exec.scheduleWithFixedDelay({ pollJobs() }, 0, POLL_SECONDS, TimeUnit.SECONDS)
        }
    }

    private fun pollJobs() {
        if (!polling.compareAndSet(false, true)) return
        try {
            val auth = store.auth
            // Without login or a server, this shows a prompt and skips the fetch; the finally
            // block still clears the flag.
            if (!auth.loggedIn || auth.server.isBlank()) {
                updateNotification("Hermes 任务监控", "未登录", "打开 Hermes Android 登录后即可监控任务状态。")
                return
            }
            val jobs = api.fetchJobs(auth)
            updateNotification(jobTitle(jobs), jobText(jobs), jobBigText(jobs))
        } catch (e: Throwable) {
            updateNotification(
                "Hermes 任务监控",
                "同步失败",
                "无法读取任务状态：${(e.message ?: e.javaClass.simpleName).take(180)}",
            )
        } finally {
            polling.set(false)
        }
    }

    private fun updateNotification(title: String, text: String, bigText: String) {
        // A poll that finishes after onDestroy posts nothing, so no monitor notification outlives
        // the service.
        if (destroyed) return
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, notification(title, text, bigText))
    }

    private fun jobTitle(jobs: List<HermesJob>): String {
        val running = jobs.count { it.state == "running" }
        // This count includes running jobs, but the title prefers the running count. For example,
        // 2 running and 5 enabled gives the running title with 2.
        val scheduled = jobs.count { it.enabled && it.state != "paused" }
        return when {
            running > 0 -> "Hermes：$running 个任务运行中"
            scheduled > 0 -> "Hermes：$scheduled 个任务已调度"
            else -> "Hermes：暂无启用任务"
        }
    }

    private fun jobText(jobs: List<HermesJob>): String {
        // A job counts as failed if lastError is non-blank or lastStatus contains fail or error in
        // any case, so FAILED counts. Null segments are dropped, giving text such as 失败 1 · 下次 … ·
        // 更新 12:00:00.
        val failed = jobs.count { it.lastError.isNotBlank() || it.lastStatus.contains("fail", true) || it.lastStatus.contains("error", true) }
        val nextRun = nextRun(jobs)
        return listOfNotNull(
            if (failed > 0) "失败 $failed" else null,
            nextRun?.let { "下次 $it" },
            "更新 ${timeNow()}",
        ).joinToString(" · ")
    }

    private fun jobBigText(jobs: List<HermesJob>): String {
        if (jobs.isEmpty()) return "暂无任务。更新于 ${timeNow()}"
        val running = jobs.filter { it.state == "running" }.take(3)
        val failed = jobs.filter { it.lastError.isNotBlank() || it.lastStatus.contains("fail", true) || it.lastStatus.contains("error", true) }.take(3)
        // nextRunAt is sorted as a plain string, so the order is chronological only if the format
        // sorts that way.
        val next = jobs.filter { it.enabled && it.state != "paused" && it.nextRunAt.isNotBlank() }.sortedBy { it.nextRunAt }.take(3)
        val lines = mutableListOf<String>()
        if (running.isNotEmpty()) lines += "运行中：${running.joinToString("、") { it.name }}"
        if (failed.isNotEmpty()) lines += "最近失败：${failed.joinToString("、") { it.name }}"
        if (next.isNotEmpty()) lines += "下次执行：${next.joinToString("；") { "${it.name} ${it.nextRunAt}" }}"
        // This summary line appears only when there is no running, failed or upcoming line.
        if (lines.isEmpty()) lines += "启用 ${jobs.count { it.enabled }} / 总计 ${jobs.size} 个任务"
        lines += "更新于 ${timeNow()}"
        return lines.joinToString("\n")
    }

    /**
     * Uses the same filter as jobBigText and picks the smallest nextRunAt string, or null if no
     * job qualifies.
     */
    private fun nextRun(jobs: List<HermesJob>): String? =
        jobs.filter { it.enabled && it.state != "paused" && it.nextRunAt.isNotBlank() }.minByOrNull { it.nextRunAt }?.nextRunAt

    private fun timeNow(): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

    companion object {
        private const val CHANNEL_ID = "hermes_task_monitor"
        // startForeground and notify share this id, so every update replaces the foreground
        // notification instead of adding a new one.
        private const val NOTIFICATION_ID = 1001
        private const val POLL_SECONDS = 30L
    }
}
