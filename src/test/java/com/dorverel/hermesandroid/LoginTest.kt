/*
 * Checks the login screen: a fresh launch shows it, a saved session skips it, a saved session the
 * server refuses leads back to it, and failed logins are shown as words.
 */
package com.dorverel.hermesandroid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun startShowsLoginThenTheSavedSession() {
        val first = launch()
        assertTrue(has(first, "登录 Hermes"))
        login(first)
        // The second launch reuses the session saved by the first.
        val again = launch()
        waitText(again, "中心")
        assertTrue(!has(again, "登录 Hermes"))
    }

    @Test
    fun savedSessionRefusedByTheServerGoesBackToLogin() {
        val activity = launch()
        // The bad token is saved before launching again, so startup must check it with the server.
        activity.store.auth = AuthState(serverUrl, "stale-token", "default", "admin", "", true)
        val again = launch()
        waitText(again, "登录 Hermes")
        assertEquals(false, again.store.auth.loggedIn)
    }

    @Test
    fun loginErrorsAreShownInWords() {
        val activity = launch()
        input(activity, "服务器地址").setText(serverUrl)
        input(activity, "用户名").setText("admin")
        click(activity, "登录")
        assertTrue(has(activity, "请输入密码"))
        input(activity, "密码").setText("wrong")
        click(activity, "登录")
        waitText(activity, "用户名或密码错误")
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // the login cannot connect.
        input(activity, "服务器地址").setText("http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        input(activity, "密码").setText("hermes-pass")
        click(activity, "登录")
        waitText(activity, "服务器连接失败")
    }
}
