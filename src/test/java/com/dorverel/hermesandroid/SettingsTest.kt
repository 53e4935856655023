/*
 * Exercises the settings page of a logged-in MainActivity: logout, memory and compression limits,
 * theme, server status and forced update. It also checks AppUpdateClient's request and
 * download-URL mapping, HermesStore's stored-server rules and HermesErrorText's failure messages.
 * The update checks point AppUpdateClient at a OneAnswer server through the hermes.update.base
 * system property, which is set before each check.
 */
package com.dorverel.hermesandroid

import android.content.Intent
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    private fun settings(): MainActivity = loggedIn().also { click(it, "设置") }

    @Test
    fun logOutGoesBackToLoginKeepingTheServer() {
        val activity = settings()
        click(activity, "退出登录")
        waitText(activity, "登录 Hermes")
        assertFalse(activity.store.auth.loggedIn)
        // Logout clears the token and the logged-in flag, yet the login page must prefill the same
        // server address.
        assertEquals("", activity.store.auth.token)
        assertEquals(serverUrl, input(activity, "服务器地址").text.toString())
    }

    @Test
    fun memoryAndCompressionAreReadAndSaved() {
        val activity = settings()
        waitFor("memory limit") { input(activity, "记忆字符上限").text.toString() == "2200" }
        input(activity, "记忆字符上限").setText("lots")
        click(activity, "保存记忆设置")
        // A non-integer limit is refused on the page, so no toast appears; each accepted save adds
        // one toast, and the counts below wait for that.
        assertTrue(has(activity, "记忆字符上限必须是整数"))
        input(activity, "记忆字符上限").setText("3000")
        click(activity, "保存记忆设置")
        waitFor("memory saved") { ShadowToast.shownToastCount() == 1 }
        input(activity, "压缩阈值").setText("0.7")
        click(activity, "保存压缩设置")
        waitFor("compression saved") { ShadowToast.shownToastCount() == 2 }
        // Leaving to the hub and coming back must reload the page, which then shows the saved
        // values.
        click(activity, "中心")
        click(activity, "设置")
        waitFor("saved values read again") {
            input(activity, "记忆字符上限").text.toString() == "3000" && input(activity, "压缩阈值").text.toString() == "0.7"
        }
    }

    @Test
    fun themeModeIsKeptAndRepaintsThePage() {
        val activity = settings()
        click(activity, "深色")
        assertEquals("dark", activity.store.getThemeMode())
        val shell = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        // The theme is stored and the page repainted at once; the shell background and the title
        // color are compared with fixed ARGB values per mode.
        assertEquals(0xFF0B1120.toInt(), (shell.background as android.graphics.drawable.ColorDrawable).color)
        assertEquals(0xFFF1F5F9.toInt(), find(activity, "记忆与压缩").currentTextColor)
        click(activity, "浅色")
        assertEquals(0xFF0F172A.toInt(), find(activity, "记忆与压缩").currentTextColor)
        assertEquals("light", activity.store.getThemeMode())
    }

    @Test
    fun serverStatusComesFromTheServer() {
        val activity = settings()
        waitText(activity, "在线")
        assertTrue(has(activity, "用户  admin"))
        assertTrue(has(activity, "服务端版本  1.0.0"))
    }

    @Test
    fun forcedUpdateShowsChangelogAndLinkAndCannotBeDismissed() {
        val activity = settings()
        click(activity, "检查更新")
        waitText(activity, "必须更新")
        assertTrue(has(activity, "1.2（3）") && has(activity, "修复登录失效后的重连问题"))
        val dialog = ShadowDialog.getLatestDialog()
        // A forced-update dialog must stay open after back; idle lets any dismissal run before the
        // check.
        dialog.onBackPressed()
        idle()
        assertTrue(dialog.isShowing)
        click(activity, "下载新版本")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("$serverUrl/appdist/download/hermes-3.apk", opened.dataString)
    }

    private fun check(body: String): AppUpdateResponse = OneAnswer(200, body).use { server ->
        System.setProperty("hermes.update.base", server.auth.server + "/appdist")
        AppUpdateClient().check(versionCode = 7).also {
            assertEquals("/appdist/api/update?platform=android&version_code=7", server.asked.single().path)
        }
    }

    @Test
    fun updateDownloadUrlsAreMappedOntoTheUpdateBase() {
        fun url(raw: String): String {
            // The filename follows version_code 9 whatever the URL, and the base is swapped for
            // <base> so the expectations ignore the server port.
            val latest = check("""{"has_update": true, "force_update": true, "latest": {"version_code": 9, "download_url": "$raw"}}""").latest!!
            assertEquals("hermes-9.apk", latest.filename)
            assertTrue(latest.forceUpdate)
            return latest.downloadUrl.replace(System.getProperty("hermes.update.base")!!, "<base>")
        }
        // A relative path is trimmed and put under the base. The 服务器IP host with port 8098, and
        // the update host on 443 with its /appdist prefix, both map onto the base. The same host
        // without a port maps onto the update host's plain-http appdist path, and any other
        // absolute URL is kept.
        assertEquals("<base>/f/a.apk", url(" /f/a.apk "))
        assertEquals("<base>/x.apk", url("http://服务器IP:8098/x.apk"))
        assertEquals("<base>/y.apk", url("https://app.update-server.example:443/appdist/y.apk"))
        assertEquals("http://app.update-server.example/appdist/z.apk", url("http://服务器IP/z.apk"))
        assertEquals("https://cdn.example/h.apk", url("https://cdn.example/h.apk"))
        val none = check("""{"ok": true}""")
        assertEquals(null, none.latest)
        assertFalse(none.hasUpdate || none.forceUpdate)
    }

    @Test
    fun updateErrorsAreHttpOrParseFailures() {
        OneAnswer(503, "").use { server ->
            System.setProperty("hermes.update.base", server.auth.server)
            val error = runCatching { AppUpdateClient().check(versionCode = 1) }.exceptionOrNull() as HermesHttpException
            // An HTTP error keeps its status code and gets the server-error text; a 200 whose body
            // isn't JSON gives the parse-failure text.
            assertEquals(503, error.code)
            assertEquals("服务端异常，请稍后重试", HermesErrorText.from(error))
        }
        OneAnswer(200, "not json").use { server ->
            System.setProperty("hermes.update.base", server.auth.server)
            val error = runCatching { AppUpdateClient().check(versionCode = 1) }.exceptionOrNull()!!
            assertTrue(HermesErrorText.from(error).startsWith("服务返回内容无法解析"))
        }
    }

    @Test
    fun storedServerFallsBackToTheDefaultWhenBlankOrOutdated() {
        val store = HermesStore(RuntimeEnvironment.getApplication())
        fun saved(server: String) = store.also { it.auth = AuthState(server, "t", " bob ", "u", "p", true) }.auth.server
        // A blank server or either old address falls back to DEFAULT_SERVER_URL; any other value,
        // and the profile, is only trimmed.
        assertEquals(HermesStore.DEFAULT_SERVER_URL, saved("  "))
        assertEquals(HermesStore.DEFAULT_SERVER_URL, saved("http://203.0.113.10:8098"))
        assertEquals(HermesStore.DEFAULT_SERVER_URL, saved(" https://app.hermesserver.example:443/hermes "))
        assertEquals("http://10.0.0.2:8642", saved(" http://10.0.0.2:8642 "))
        assertEquals("bob", store.auth.profile)
        store.logout()
        // Logout clears only the token and the logged-in flag, keeping every other field.
        assertEquals(AuthState("http://10.0.0.2:8642", "", "bob", "u", "p", false), store.auth)
    }

    @Test
    fun errorTextNamesTheFailureKind() {
        assertEquals("登录已失效，请重新登录", HermesErrorText.http(401, "  "))
        // A 404 puts the JSON message field, not error, after the feature-unavailable prefix; a
        // blank 401 body still gives the re-login text.
        assertEquals("功能不可用或当前服务端版本不支持：no such path", HermesErrorText.http(404, """{"message": "no such path", "error": "x"}"""))
        assertTrue(HermesErrorText.from(UnknownHostException("h")).startsWith("无法连接服务器"))
        assertTrue(HermesErrorText.from(ConnectException()).startsWith("服务器连接失败"))
        assertTrue(HermesErrorText.from(SocketTimeoutException()).startsWith("请求超时"))
        assertTrue(HermesErrorText.from(NumberFormatException()).startsWith("服务器地址格式异常"))
        assertEquals("已包装", HermesErrorText.from(HermesUserFacingException("已包装", Exception("raw"))))
        // Long messages are cut to 220 characters, and a blank message falls back to the
        // exception's simple class name.
        assertEquals(220, HermesErrorText.from(IllegalStateException("x".repeat(300))).length)
        assertEquals("IllegalStateException", HermesErrorText.from(IllegalStateException(" ")))
    }
}
