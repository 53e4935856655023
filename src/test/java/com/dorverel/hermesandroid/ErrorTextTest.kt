/*
 * Checks how failed requests become one-line user text through HermesErrorText, using a local
 * OneAnswer server that also records the path HermesApi.runJob asked for.
 */
package com.dorverel.hermesandroid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorTextTest {
    @Test
    fun httpErrorsCarryTheBodysFirstMessageOnOneLine() {
        // The detail field is empty, so the message comes from the error field, and its newline
        // and indent collapse into the single space seen in the expected text.
        OneAnswer(409, """{"detail": "", "error": "job\n  is running"}""").use { server ->
            val error = runCatching { HermesApi().runJob(server.auth, "a b") }.exceptionOrNull() as HermesHttpException
            assertEquals(409, error.code)
            assertEquals("当前状态冲突，请刷新后重试：job is running", HermesErrorText.from(error))
            // The space in the job id "a b" is form-encoded as a plus sign inside the path.
            assertEquals("/api/hermes/jobs/a+b/run", server.asked.single().path)
        }
        assertEquals("请求失败（HTTP 418）：plain text", HermesErrorText.http(418, "plain text"))
        assertTrue(HermesErrorText.from(org.json.JSONException("x")).startsWith("服务返回内容无法解析"))
    }
}
