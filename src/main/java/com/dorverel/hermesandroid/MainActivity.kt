/*
 * Runs the whole app in one activity: either a login form, or a shell made of a header, a content
 * frame and a tab bar that each page draws into through a render callback. showPage stores the
 * page's redraw in currentPage and its back action in currentBack, and refresh, the header's back
 * button and the back key all go through those two fields. Background work goes through run, which
 * executes a block on the cached pool and posts its outcome to the main handler. onCreate builds
 * the store, the chat client and the hub renderers before any page is shown, because pages read
 * them all.
 */
package com.dorverel.hermesandroid

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * The app's shell: login, a header with back, a content area and the three tabs. The pages live in
 * the MainActivity*Pages files as extensions, and the hub renderers draw into the content area.
 */
class MainActivity : Activity(), HubMorePagesRenderer.Runner {
    val api = HermesApi()
    /**
     * Set first in onCreate; applyTheme and every page read it, so nothing may touch it before
     * that.
     */
    lateinit var store: HermesStore
    /**
     * Worker results are posted here, so every callback of run executes on the UI thread.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Unbounded cached pool, so each run call may take its own thread; onDestroy calls
     * shutdownNow, which interrupts blocks still running.
     */
    private val worker = Executors.newCachedThreadPool()
    lateinit var chat: ChatRunClient
    /**
     * Set only by the factory lambda handed to more and cleared by its close lambda; onDestroy and
     * logout disconnect whichever client is current.
     */
    private var groupChat: GroupChatClient? = null
    lateinit var skills: HubSkillsRenderer
    lateinit var mcp: HubMcpRenderer
    lateinit var history: HubHistoryRenderer
    lateinit var more: HubMorePagesRenderer
    private lateinit var titleView: TextView
    private lateinit var backButton: Button
    private lateinit var contentFrame: FrameLayout
    private lateinit var tabBar: LinearLayout
    /**
     * enterApp shows this tab, and logout does not reset it, so logging in again returns to the
     * last tab shown.
     */
    private var currentTab = "chat"
    /**
     * Redraws the page on screen with the same title, back, scroll and render arguments; it is
     * null on the login form, so refresh does nothing there.
     */
    private var currentPage: (() -> Unit)? = null
    private var currentBack: (() -> Unit)? = null

    // Page state of the MainActivity*Pages files, one group each.

    // Kanban and logs.
    var kanbanBoard = ""
    var kanbanStatus = ""
    var logLines = 200

    // Devices.
    /** The devices page's root, which a reload draws into again. */
    var devicesRoot: LinearLayout? = null

    // Models.
    /** The provider group chosen on the providers page, kept when the page is drawn again. */
    var modelsProvider: String? = null

    // Coding agents, usage, performance, preview.
    /** The version tag chosen on the preview-update page. */
    var previewTag = ""

    /**
     * Order matters: store must exist before applyTheme reads the theme mode, and chat and the
     * renderers must exist before enterApp or showLogin draws a page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = HermesStore(this)
        applyTheme()
        // Starts with no-op status and event handlers; the conversation page installs real ones
        // through setHandlers.
        chat = ChatRunClient(main, {}, { _, _ -> })
        skills = HubSkillsRenderer(this, api, store, this, ::refresh, ::toast, ::copyText)
        mcp = HubMcpRenderer(this, api, store, this, ::refresh, ::openWeb, ::toast, ::copyText)
        history = HubHistoryRenderer(this, api, store, this, ::refresh, ::toast, ::copyText, ::messageView)
        // Each new group chat client is remembered in groupChat, so onDestroy and logout can
        // disconnect it; the second lambda disconnects it and forgets it.
        more = HubMorePagesRenderer(
            this, api, store, this, ::refresh, ::openWeb, ::toast, ::copyText,
            { onStatus, onEvent -> GroupChatClient(main, onStatus, onEvent).also { groupChat = it } },
            { groupChat?.disconnect(); groupChat = null },
        )
        val auth = store.auth
        // A saved login counts only when it is flagged logged in and its token is non-blank;
        // otherwise the form is shown and no health check runs.
        if (!auth.loggedIn || auth.token.isBlank()) {
            showLogin()
            return
        }
        // The shell is drawn before the health check answers, so the check can only send the user
        // back out.
        enterApp()
        // A saved session is checked once; only a 401 sends the user back to the login form.
        run("检查登录", { api.health(auth) }, { error ->
            if ((error.cause as? HermesHttpException)?.code == 401) {
                toast(error.message ?: "登录已失效")
                logout()
            }
        }) {}
    }

    /**
     * Closes both chat clients and stops the pool; results still posted afterwards are dropped by
     * the isDestroyed check in run.
     */
    override fun onDestroy() {
        chat.disconnect()
        groupChat?.disconnect()
        worker.shutdownNow()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A page with a back action handles the key itself; the tab roots and the login form have
        // none, so the key gets the default Activity behaviour.
        val back = currentBack
        if (back != null) back() else super.onBackPressed()
    }

    /**
     * Example: run("x", { api.health(auth) }, onFail) {} runs health on a pool thread, then on the
     * main thread calls the empty success block, or onFail with a wrapped error whose message
     * comes from HermesErrorText.from.
     */
    override fun <T> run(label: String, block: () -> T?, failure: (Throwable) -> Unit, success: (T) -> Unit) {
        worker.execute {
            val result = runCatching { block() }
            main.post {
                // Results that arrive after the activity is destroyed are dropped, so callbacks
                // never touch the views of a finished activity.
                if (isDestroyed) return@post
                result.fold(
                    {
                        // The value from block, which may be null, is passed on as T without a
                        // check.
                        @Suppress("UNCHECKED_CAST")
                        success(it as T)
                    },
                    { failure(HermesUserFacingException(HermesErrorText.from(it), it)) },
                )
            }
        }
    }

    /** Reads the theme mode from the store and loads the palette for it. */
    fun applyTheme() {
        // Any stored mode other than dark or light follows the system's night flag.
        val night = when (store.getThemeMode()) {
            "dark" -> true
            "light" -> false
            else -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
        // Copies the configuration and replaces only its night bits: a system in day mode with
        // dark stored gets UI_MODE_NIGHT_YES, and the other uiMode bits are kept. The palette is
        // then read from a context built on this copy.
        val config = Configuration(resources.configuration)
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            (if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
        Ui.applyPalette(createConfigurationContext(config))
        window.decorView.setBackgroundColor(Ui.BG)
    }

    private fun showLogin() {
        // Clearing both closures turns refresh into a no-op and hands the back key to the default
        // while the form is up.
        currentPage = null
        currentBack = null
        val auth = store.auth
        val root = Ui.v(this, 24)
        root.gravity = Gravity.CENTER_VERTICAL
        root.setBackgroundColor(Ui.BG)
        val icon = ImageView(this)
        icon.setImageResource(R.drawable.icon_login)
        root.addView(icon, LinearLayout.LayoutParams(dp(56), dp(56)))
        root.addView(bold(Ui.body(this, "登录 Hermes", Ui.TEXT, 24f)), lp(12))
        root.addView(Ui.caption(this, "连接你的 Hermes 服务端。"), lp(4))
        val server = Ui.input(this, "服务器地址")
        val username = Ui.input(this, "用户名")
        val password = Ui.input(this, "密码", true)
        val profile = Ui.input(this, "Profile")
        server.setText(auth.server)
        username.setText(auth.username)
        profile.setText(auth.normalizedProfile)
        listOf(server, username, password, profile).forEach { root.addView(it, lp(10)) }
        val status = Ui.caption(this, "")
        status.setTextColor(Ui.RED)
        root.addView(status, lp(8))
        val login = Ui.button(this, "登录", true)
        root.addView(login, lp(12))
        // The status line reaches the click listener inside a Ref holder, and onFormSubmitClick
        // reads it back as a TextView.
        val statusHolder = Ref.ObjectRef<TextView>()
        statusHolder.element = status
        // EnterApp is the done callback handed to the listener; it builds the shell.
        login.setOnClickListener(
            MainActivityFormSubmitClickListener(server, username, password, profile, this, login, statusHolder, EnterApp(this))
        )
        // isFillViewport makes the vertically centred column fill the screen when it is shorter
        // than the screen.
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
    }

    /** Builds the shell and starts the task monitor, once a login is saved. */
    fun enterApp() {
        // Called from onCreate and after each login; every call builds a new view tree and
        // reassigns backButton, titleView, contentFrame and tabBar.
        val root = Ui.v(this, 0)
        root.setBackgroundColor(Ui.BG)
        val header = Ui.h(this)
        header.setPadding(dp(10), dp(8), dp(10), dp(8))
        backButton = Ui.button(this, "返回")
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_back, 0, 0, 0)
        backButton.setOnClickListener { currentBack?.invoke() }
        header.addView(backButton)
        titleView = bold(Ui.body(this, "", Ui.TEXT, 20f))
        titleView.setPadding(dp(10), 0, 0, 0)
        header.addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(header)
        contentFrame = FrameLayout(this)
        // Height 0 with weight 1 gives the content frame all the space left between the header and
        // the tab bar.
        root.addView(contentFrame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        tabBar = Ui.h(this)
        tabBar.setBackgroundColor(Ui.CARD)
        root.addView(tabBar)
        setContentView(root)
        // From Android 13 the monitor's notification shows only once the user allows notifications.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        // The service starts whether or not notifications are granted, because the permission
        // request above does not wait for the answer.
        startForegroundService(Intent(this, TaskMonitorService::class.java))
        showTab(currentTab)
    }

    fun showTab(tab: String) {
        currentTab = tab
        // The bar is rebuilt on each call, so only the chosen tab's button gets the highlighted
        // flag.
        tabBar.removeAllViews()
        listOf(
            Triple("chat", "对话", R.drawable.icon_chat),
            Triple("hub", "中心", R.drawable.icon_hub),
            Triple("settings", "设置", R.drawable.icon_settings),
        ).forEach { (id, label, icon) ->
            val button = Ui.button(this, label, id == tab)
            button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
            button.setOnClickListener { showTab(id) }
            tabBar.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also { it.setMargins(dp(4), dp(6), dp(4), dp(6)) })
        }
        // Tab pages get no back action, so the back button is hidden and the back key falls to the
        // system; any id other than chat or hub shows settings.
        when (tab) {
            "chat" -> showPage("对话") { showChatHome(it) }
            "hub" -> showPage("中心") { renderHub(it) }
            else -> showPage("设置") { renderSettings(it) }
        }
    }

    /**
     * Shows a page under the header. Without scroll the page gets the whole content area and
     * scrolls its own parts; back, when given, is what the header's back button and the back key do.
     */
    fun showPage(title: String, back: (() -> Unit)? = null, scroll: Boolean = true, render: (LinearLayout) -> Unit) {
        // The page records how to redraw itself; refresh calls this closure, which sets the title
        // and back action again and renders a fresh page.
        currentPage = { showPage(title, back, scroll, render) }
        currentBack = back
        titleView.text = title
        backButton.visibility = if (back == null) View.GONE else View.VISIBLE
        // The old page's views are removed before the new render, so views a renderer kept from an
        // earlier draw are no longer on screen.
        contentFrame.removeAllViews()
        val page = Ui.v(this, 16)
        // With scroll the page sits in a ScrollView and may grow without limit; without it the
        // page is pinned to the frame's size and must scroll its own parts, as the conversation
        // page does.
        if (scroll) {
            contentFrame.addView(ScrollView(this).apply { addView(page) })
        } else {
            contentFrame.addView(page, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        render(page)
    }

    private fun renderHub(root: LinearLayout) {
        val tiles = listOf<Triple<String, Int, (LinearLayout) -> Unit>>(
            Triple("任务", R.drawable.icon_jobs) { showJobs(it) },
            Triple("看板", R.drawable.icon_kanban) { renderKanban(it) },
            Triple("日志", R.drawable.icon_logs) { renderLogs(it) },
            Triple("设备", R.drawable.icon_devices) { renderDevices(it) },
            Triple("模型", R.drawable.icon_models) { renderModels(it) },
            Triple("提供商", R.drawable.icon_tools) { renderProviders(it) },
            Triple("辅助模型", R.drawable.icon_agent) { renderAuxiliaryModels(it) },
            Triple("编程智能体", R.drawable.icon_terminal) { renderCodingAgents(it) },
            Triple("技能", R.drawable.icon_skills) { skills.renderSkills(it) },
            Triple("技能统计", R.drawable.icon_check) { skills.renderSkillsUsage(it) },
            Triple("插件", R.drawable.icon_plugins) { skills.renderPlugins(it) },
            Triple("MCP", R.drawable.icon_mcp) { mcp.renderMcp(it) },
            Triple("CLI 历史", R.drawable.icon_files) { history.renderHistory(it) },
            Triple("渠道", R.drawable.icon_channels) { more.renderChannels(it) },
            Triple("群聊", R.drawable.icon_group) { more.renderGroupChat(it) },
            Triple("用量", R.drawable.icon_usage) { renderUsage(it) },
            Triple("性能", R.drawable.icon_performance) { renderPerformance(it) },
            Triple("预览更新", R.drawable.icon_widget) { renderPreviewUpdate(it) },
        )
        // Tiles go two to a row; the 18 tiles above fill nine full rows.
        tiles.chunked(2).forEach { pair ->
            val row = Ui.h(this)
            pair.forEach { (title, icon, render) ->
                val tile = Ui.v(this, 12)
                tile.gravity = Gravity.CENTER_HORIZONTAL
                tile.background = Ui.rounded(Ui.CARD, dp(16), Ui.BORDER)
                val image = ImageView(this)
                image.setImageResource(icon)
                tile.addView(image, LinearLayout.LayoutParams(dp(36), dp(36)))
                tile.addView(bold(Ui.body(this, title, Ui.TEXT, 15f)).apply { gravity = Gravity.CENTER }, lp(8))
                // Each tile opens its page under the tile's title, with a back action that returns
                // to the hub tab.
                tile.setOnClickListener { showPage(title, { showTab("hub") }) { render(it) } }
                row.addView(tile, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also { it.setMargins(dp(5), dp(5), dp(5), dp(5)) })
            }
            // An odd last tile gets an empty weighted spacer, so it keeps half the row's width and
            // does not stretch across it.
            if (pair.size == 1) row.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f))
            root.addView(row)
        }
    }

    /** Rebuilds the page on screen, as the renderers ask after a change. */
    fun refresh() {
        currentPage?.invoke()
    }

    fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    fun copyText(text: String) {
        // The clip label is fixed. When the manager is null the copy is skipped, but the toast
        // still shows.
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Hermes", text))
        toast("已复制")
    }

    /** Opens the Web UI of the logged-in server at path. */
    fun openWeb(path: String) {
        // The path is appended as given to the normalized server address. When no app can handle
        // the view intent, the URL is shown in a toast.
        val url = api.normalizeServer(store.auth.server) + path
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (error: ActivityNotFoundException) {
            toast("没有可以打开网页的应用：$url")
        }
    }

    /** One chat message as a bubble: the user's on the right, the rest on the left. */
    fun messageView(message: HermesChatMessage): View {
        // Only the user role is drawn on the right in the accent colour; user and assistant get
        // fixed labels, and any other role shows its raw name.
        val mine = message.role == "user"
        val bubble = Ui.v(this, 10)
        bubble.background = Ui.rounded(if (mine) Ui.ACCENT else Ui.CARD, dp(14), if (mine) null else Ui.BORDER)
        val role = when (message.role) {
            "user" -> "我"
            "assistant" -> "Hermes"
            else -> message.role
        }
        bubble.addView(Ui.body(this, role, if (mine) Color.WHITE else Ui.MUTED, 12f))
        // Blank content becomes a single space, so the bubble keeps one line of height.
        val text = Ui.body(this, message.content.ifBlank { " " }, if (mine) Color.WHITE else Ui.TEXT, 15f)
        text.setTextIsSelectable(true)
        bubble.addView(text, lp(4))
        val wrapper = LinearLayout(this)
        wrapper.gravity = if (mine) Gravity.END else Gravity.START
        wrapper.addView(bubble, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        wrapper.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, dp(4), 0, dp(4)) }
        return wrapper
    }

    /** Clears the session and goes back to the login form. */
    fun logout() {
        // The store clears the session first; then both clients close and the monitor service
        // stops before the form is drawn.
        store.logout()
        chat.disconnect()
        groupChat?.disconnect()
        stopService(Intent(this, TaskMonitorService::class.java))
        showLogin()
    }

    // Helpers shared by the pages.

    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Full width and wrap height, with only a top margin converted by dp: lp(12) on a screen of
     * density 2.0 gives 24 px, and dp truncates, so dp(10) at 1.75 gives 17.
     */
    fun lp(top: Int = 0) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, dp(top), 0, 0) }

    fun <T : TextView> bold(view: T): T = view.apply { typeface = Typeface.DEFAULT_BOLD }

    /**
     * A title and a caption in the shared card style; pages use it for empty lists and failed
     * loads.
     */
    fun emptyCard(title: String, subtitle: String): View {
        val body = Ui.v(this, 0)
        body.addView(bold(Ui.body(this, title, Ui.TEXT, 17f)))
        body.addView(Ui.caption(this, subtitle))
        return Ui.card(this, body)
    }

    /** A blank value shows as a dash so the label never stands alone. */
    fun meta(label: String, value: String): TextView = more.meta(label, value)

    /** Buttons share the row equally; all but the first get a gap on the left. */
    fun addWeightedButton(row: LinearLayout, button: Button) = more.addWeightedButton(row, button, row.childCount == 0)

    /** A tinted figure with its title; figures share the row equally. */
    fun metric(row: LinearLayout, title: String, value: String, color: Int) = more.addWeightedMetric(row, title, value, "", color)

    fun setButtonBusy(button: Button, busy: Boolean, label: String) = more.setButtonBusy(button, busy, label)

    /** The hub pages' bottom sheet; the builder fills its scrolling body before it shows. */
    fun showBottomSheet(title: String, subtitle: String = "", builder: (AlertDialog, LinearLayout) -> Unit): AlertDialog =
        more.showBottomSheet(title, subtitle, builder = builder)

    /** What a successful login hands on: the app's shell. */
    private class EnterApp(private val activity: MainActivity) : Function0<Unit> {
        override fun invoke() = activity.enterApp()
    }

    companion object {
        /** The login form: server, username, password and profile; statusHolder carries the status line. */
        fun onFormSubmitClick(
            serverInput: EditText,
            usernameInput: EditText,
            passwordInput: EditText,
            profileInput: EditText,
            activity: MainActivity,
            button: Button,
            statusHolder: Ref.ObjectRef<*>,
            onDone: Function0<*>,
            view: View?,
        ) {
            // A holder that does not hold a TextView leaves status null, and every status update
            // below is then skipped.
            val status = statusHolder.element as? TextView
            // The server is normalized before the blank check, so the check applies to the
            // normalized form.
            val server = activity.api.normalizeServer(serverInput.text.toString())
            // The username is trimmed; the password is used exactly as typed.
            val username = usernameInput.text.toString().trim()
            val password = passwordInput.text.toString()
            // Checks run in order and only the first problem is shown: with both the server and
            // the password blank, only the server message appears.
            val missing = when {
                server.isBlank() -> "请输入服务器地址"
                username.isBlank() -> "请输入用户名"
                password.isBlank() -> "请输入密码"
                else -> null
            }
            if (missing != null) {
                status?.text = missing
                return
            }
            status?.text = ""
            activity.setButtonBusy(button, true, "登录中")
            // On failure the button gets its label back and the error text is shown. On success
            // the token and the inputs replace the whole auth state, flagged logged in, and then
            // onDone builds the shell.
            activity.run("登录", { activity.api.loginWithPassword(server, username, password) }, { error ->
                activity.setButtonBusy(button, false, "登录")
                status?.text = error.message
            }) { token ->
                activity.store.auth = AuthState(server, token, profileInput.text.toString(), username, password, true)
                onDone.invoke()
            }
        }
    }
}
