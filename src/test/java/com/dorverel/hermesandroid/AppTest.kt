package com.dorverel.hermesandroid

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Base of the tests that drive MainActivity as a user would, against a fresh stand-in server
 * (stubs/hermes-server) for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private lateinit var server: Process
    var port = 0
    val serverUrl get() = "http://127.0.0.1:$port"

    @Before
    fun startStandIn() {
        useAndroidHttp()
        port = ServerSocket(0).use { it.localPort }
        val dir = File(System.getProperty("hermes.stub.dir") ?: "stubs/hermes-server")
        server = ProcessBuilder("node", "server.js", port.toString())
            .directory(dir)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        val until = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            if (System.currentTimeMillis() > until) fail("stand-in server did not start")
            Thread.sleep(50)
        }
        System.setProperty("hermes.update.base", "$serverUrl/appdist")
    }

    @After
    fun stopStandIn() {
        server.destroy()
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Fills the login form and waits for the app's tabs. */
    fun login(activity: MainActivity, password: String = "hermes-pass") {
        input(activity, "服务器地址").setText(serverUrl)
        input(activity, "用户名").setText("admin")
        input(activity, "密码").setText(password)
        click(activity, "登录")
        waitText(activity, "中心")
    }

    fun loggedIn(): MainActivity = launch().also { login(it) }

    /** Opens a hub tile by its title. */
    fun openHub(activity: MainActivity, title: String) {
        click(activity, "中心")
        click(activity, title)
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until cond holds, as the app's background calls come back on it. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what; on screen: ${screenText()}")
            Thread.sleep(20)
        }
    }

    /** The roots on screen: the activity's window and every dialog that is showing. */
    fun roots(activity: MainActivity? = current): List<View> =
        listOfNotNull(activity?.window?.decorView) +
            ShadowDialog.getShownDialogs().filter(Dialog::isShowing).mapNotNull { it.window?.decorView }

    private var current: MainActivity? = null

    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    fun textViews(activity: MainActivity): List<TextView> {
        current = activity
        return roots(activity).flatMap(::views).filterIsInstance<TextView>().filter { it.isShown }
    }

    fun screenText(activity: MainActivity? = current): String =
        roots(activity).flatMap(::views).filterIsInstance<TextView>().filter { it.isShown }
            .joinToString(" | ") { it.text.toString().ifBlank { it.hint?.toString().orEmpty() } }

    fun has(activity: MainActivity, text: String): Boolean = textViews(activity).any { it.text.toString().contains(text) }

    fun waitText(activity: MainActivity, text: String) = waitFor("\"$text\"") { has(activity, text) }

    /** The view whose text is exactly text (the last one found, so a dialog wins over the page). */
    fun find(activity: MainActivity, text: String): TextView =
        textViews(activity).lastOrNull { it.text.toString() == text }
            ?: textViews(activity).lastOrNull { it.text.toString().contains(text) }
            ?: error("no \"$text\" on screen: ${screenText(activity)}")

    /** Clicks the view showing text (exactly, else containing it) once it, or a view around it, takes clicks. */
    fun click(activity: MainActivity, text: String) {
        var target: View? = null
        waitFor("\"$text\" to click") {
            val shown = textViews(activity)
            target = shown.lastOrNull { it.text.toString() == text } ?: shown.lastOrNull { it.text.toString().contains(text) }
            while (target != null && !target!!.hasOnClickListeners()) target = target!!.parent as? View
            target != null
        }
        target!!.performClick()
        idle()
    }

    fun input(activity: MainActivity, hint: String): EditText {
        waitFor("input \"$hint\"") { textViews(activity).any { it is EditText && it.hint?.toString() == hint } }
        return textViews(activity).filterIsInstance<EditText>().last { it.hint?.toString() == hint }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
