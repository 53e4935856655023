/*
 * Tests the model pages (default model, provider groups, context limits and per-task auxiliary
 * models) in the UI, and how HermesApi reads model lists and model context and how
 * HermesAuxiliarySettings builds JSON. UI tests act through visible labels and wait for redrawn
 * text, often relying on a click landing on the last matching card or row. Answer tests use
 * OneAnswer to return one fixed body, so the grouped and flat list forms and the 404, 200 and 500
 * context answers can each be checked on their own.
 */
package com.dorverel.hermesandroid

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest : AppTest() {
    @Test
    fun modelsListAndSetTheServerDefault() {
        val activity = loggedIn()
        openHub(activity, "模型")
        waitText(activity, "当前默认  OpenAI / gpt-4.1")
        assertTrue(has(activity, "Anthropic / claude-haiku-4"))
        click(activity, "设为默认") // the last card: OpenAI / o4-mini
        waitText(activity, "当前默认  OpenAI / o4-mini")
    }

    @Test
    fun providerGroupsRefreshTheCacheAndCustomModels() {
        val activity = loggedIn()
        openHub(activity, "提供商")
        waitText(activity, "claude-haiku-4")
        click(activity, "本地模型")
        // The local group starts with one model, and refreshing the cache brings it to three.
        waitText(activity, "模型（1）")
        click(activity, "刷新模型缓存")
        waitText(activity, "模型（3）")
        val text = screenText(activity)
        // The refreshed models are listed in name order.
        assertTrue(text.indexOf("deepseek-r1-distill") < text.indexOf("qwen3-32b"))
        click(activity, "添加自定义模型")
        input(activity, "模型 ID").setText("zz-custom")
        click(activity, "添加")
        waitText(activity, "模型（4）")
        click(activity, "删除") // the last row: zz-custom
        waitText(activity, "模型（3）")
    }

    @Test
    fun fetchAProvidersModelsFromItsBaseUrlAndKey() {
        val activity = loggedIn()
        openHub(activity, "提供商")
        click(activity, "本地模型")
        input(activity, "API Key").setText("wrong")
        click(activity, "获取模型")
        waitText(activity, "Incorrect API key provided")
        input(activity, "API Key").setText("sk-local-stand-in")
        click(activity, "获取模型")
        waitText(activity, "共 3 个模型")
        // Models the group already holds are marked as such in the fetched list.
        assertTrue(has(activity, "已有"))
        click(activity, "添加") // the last one the group lacks: qwen3-32b
        waitText(activity, "模型（2）")
    }

    @Test
    fun aModelsContextLimitReadAndSet() {
        val activity = loggedIn()
        openHub(activity, "模型")
        waitText(activity, "OpenAI / o4-mini")
        click(activity, "上下文") // the last card's
        waitText(activity, "未单独设置")
        // Text that is not a positive integer is refused before saving.
        input(activity, "上下文长度（tokens）").setText("很多")
        click(activity, "保存")
        waitText(activity, "上下文长度必须是正整数")
        input(activity, "上下文长度（tokens）").setText("200000")
        click(activity, "保存")
        waitText(activity, "已保存 200000 tokens")
        click(activity, "关闭")
        click(activity, "上下文")
        waitText(activity, "已设置 200000 tokens")
    }

    @Test
    fun auxiliaryModelsPerTaskSaved() {
        val activity = loggedIn()
        openHub(activity, "辅助模型")
        waitText(activity, "gpt-4.1-mini")
        click(activity, "网页提取")
        input(activity, "模型（留空用默认）").setText("claude-haiku-4")
        // A non-numeric timeout is refused through a toast, before anything is saved.
        input(activity, "超时秒数（默认 60 秒）").setText("abc")
        click(activity, "保存")
        assertEquals("超时必须是不小于 0 的整数秒", toast())
        input(activity, "超时秒数（默认 60 秒）").setText("90")
        input(activity, "extra_body JSON（可留空）").setText("""{"temperature":0}""")
        click(activity, "保存")
        // The saved task shows its timeout, and reopening the page shows the model and extra_body
        // that were saved.
        waitText(activity, "超时  90 秒")
        openHub(activity, "辅助模型")
        waitText(activity, "claude-haiku-4")
        assertTrue(has(activity, "gpt-4.1-mini") && has(activity, """{"temperature":0}"""))
    }

    @Test
    fun fetchModelsReadsTheGroupedFormFirstThenTheFlatOneSorted() {
        // Provider z gives z::b and z::a, with its blank entry dropped; c, read through the
        // provider key, gives c::b once, since its second b is a duplicate; the top-level models
        // list is skipped because groups were found.
        val grouped = """{"providers":[{"id":"z","label":"Z","models":["b",{"model":"a","meta":{"context_limit":9,"preview":true}},""]},""" +
            """{"provider":"c","models":[{"id":"b","context_tokens":5},"b"]}],"models":["ignored"]}"""
        OneAnswer(200, grouped).use { server ->
            val models = HermesApi().fetchModels(server.auth)
            // Ids are sorted, so c::b comes before z::a and z::b.
            assertEquals(listOf("c::b", "z::a", "z::b"), models.map { it.id })
            // The label joins the provider's label and the model, and meta supplies the context
            // limit and preview flag.
            assertEquals(HermesModel("z::a", "a", "z", "Z / a", 9, true), models[1])
            assertEquals(5, models[0].contextTokens)
        }
        // An empty "providers" stops the lookup of "groups"; with no model found the flat form is read.
        val flat = """{"providers":[],"groups":[{"provider":"g","models":["x"]}],"models":[{"id":"m","provider":"p"},{"model":"k","label":"K"}]}"""
        OneAnswer(200, flat).use { server ->
            val models = HermesApi().fetchModels(server.auth)
            // In the flat form, m with provider p becomes p::m and k without a provider keeps its
            // bare id, and sorting puts k first.
            assertEquals(listOf("k", "p::m"), models.map { it.id })
            // A given label is kept; otherwise the bare model name is used.
            assertEquals(listOf("K", "m"), models.map { it.label })
        }
        assertEquals("openai::gpt", HermesApi.compositeId("openai", "gpt"))
        // A blank provider gives the bare model id, with no separator.
        assertEquals("gpt", HermesApi.compositeId(" ", "gpt"))
    }

    @Test
    fun auxiliarySettingsLeaveOutBlanksButKeepAuto() {
        // provider is written even though it is the default auto, while an empty extraBody is left
        // out.
        assertEquals("""{"provider":"auto"}""", HermesAuxiliarySettings(extraBody = JSONObject()).toJson().toString())
        // A blank provider and a negative timeout are both left out, giving an empty object.
        assertEquals("{}", HermesAuxiliarySettings(provider = " ", timeout = -1).toJson().toString())
        assertEquals(
            """{"provider":"openai","model":"m","timeout":30,"download_timeout":60,"extra_body":{"t":0}}""",
            HermesAuxiliarySettings("openai", "m", 30, 60, JSONObject("""{"t":0}""")).toJson().toString(),
        )
    }

    @Test
    fun modelContextIsNullOn404AndReadFromDataOtherwise() {
        OneAnswer(404, """{"error":"none"}""").use { server ->
            assertNull(HermesApi().fetchModelContext(server.auth, "p", "a b"))
            assertEquals("/api/hermes/model-context?provider=p&model=a+b", server.asked.single().path)
        }
        OneAnswer(200, """{"data":{"id":3,"context_limit":8192}}""").use { server ->
            assertEquals(HermesModelContext(3, "p", "m", 8192), HermesApi().fetchModelContext(server.auth, "p", "m"))
        }
        OneAnswer(500, "").use { server ->
            val error = runCatching { HermesApi().fetchModelContext(server.auth, "p", "m") }.exceptionOrNull()
            // Other failures still throw, carrying the HTTP code.
            assertEquals(500, (error as HermesHttpException).code)
        }
    }
}
