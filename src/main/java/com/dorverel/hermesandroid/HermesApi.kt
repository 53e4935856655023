/*
 * Wraps the Hermes server's HTTP JSON API for the Android client: each public method builds a
 * path, calls request, and maps the JSON reply into app model objects or a raw JSONObject. request
 * is the one place where the URL is built from the normalized server address, auth and profile
 * headers are attached, and non-2xx replies become HermesHttpException, so every call shares its
 * timeouts and error handling. Parsing is lenient: fields are read with opt* calls, usually
 * accepting both snake_case and camelCase keys, and filling defaults for missing values. The class
 * keeps no state, and each call does blocking network I/O, which Android rejects on the main
 * thread.
 */
package com.dorverel.hermesandroid

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless client: every method takes the AuthState to use, so one instance can serve several
 * servers or profiles.
 */
class HermesApi {
    /**
     * Turns user-typed server text into a base URL without a trailing slash, which request then
     * prefixes to absolute paths such as "/api/...". Blank input stays empty.
     */
    fun normalizeServer(raw: String): String {
        var value = raw.trim()
        if (value.isEmpty()) return value
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            // Without a scheme, port 443 selects https, anything else http.
            value = if (value.substringBefore('/').substringBefore('?').substringAfterLast(':', "") == "443") "https://$value" else "http://$value"
        }
        return value.trimEnd('/')
    }

    /**
     * Performs one blocking HTTP call and returns the body as text; every other network method in
     * this class goes through here. If the server is blank, the URL is the bare path, and the URL
     * constructor throws MalformedURLException because there is no protocol.
     */
    fun request(auth: AuthState, path: String, method: String = "GET", body: JSONObject? = null): String {
        val url = URL(normalizeServer(auth.server) + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect timeout is 15 s and read timeout 60 s, so a slow endpoint fails with a
            // timeout exception instead of hanging.
            connectTimeout = 15000
            readTimeout = 60000
            // The JSON content type is sent on every request, including GETs and DELETEs that have
            // no body.
            setRequestProperty("Content-Type", "application/json")
            // The bearer header is added only for a non-blank token, which lets the login call run
            // before any token exists.
            if (auth.token.isNotBlank()) setRequestProperty("Authorization", "Bearer ${auth.token}")
            if (auth.normalizedProfile.isNotBlank()) setRequestProperty("X-Hermes-Profile", auth.normalizedProfile)
            // The body is written inside apply, before responseCode is read, because reading the
            // response code sends the request; no body means doOutput stays false.
            if (body != null) {
                doOutput = true
                outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
        }
        val code = conn.responseCode
        // Success bodies come from inputStream and failure bodies from errorStream; errorStream
        // can be null, and then the text becomes "".
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use {
            it.bufferedReader(StandardCharsets.UTF_8).readText()
        }.orEmpty()
        // Any status outside 200..299 throws HermesHttpException carrying the code and at most the
        // first 240 characters of the body, so callers can branch on code, as the 404 checks below
        // do.
        if (code !in 200..299) throw HermesHttpException(code, text.take(240))
        return text
    }

    /**
     * Obtains a token from username and password; the AuthState here carries only the server, so
     * no Authorization header is taken from the caller.
     */
    fun loginWithPassword(server: String, username: String, password: String): String {
        val auth = AuthState(server)
        val response = request(
            auth = auth,
            path = "/api/auth/login",
            method = "POST",
            body = JSONObject()
                .put("username", username)
                .put("password", password),
        )
        // A reply that is not a JSON object makes the JSONObject constructor throw; a missing or
        // blank "token" field fails through error(), which throws IllegalStateException with the
        // message below.
        val token = JSONObject(response).optString("token")
        if (token.isBlank()) error("登录成功但服务端没有返回 Token")
        return token
    }

    /**
     * Returns true or throws: any non-2xx reply or network error surfaces as an exception, so this
     * never returns false.
     */
    fun health(auth: AuthState): Boolean {
        request(auth, "/api/auth/status")
        return true
    }

    /**
     * Asks for disabled jobs too; entries that are not JSON objects are skipped, and a reply
     * without "jobs" yields an empty list.
     */
    fun fetchJobs(auth: AuthState): List<HermesJob> {
        val root = JSONObject(request(auth, "/api/hermes/jobs?include_disabled=true"))
        val arr = root.optJSONArray("jobs") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toHermesJob() }
    }

    fun createJob(auth: AuthState, body: JSONObject) {
        request(auth, "/api/hermes/jobs", "POST", body)
    }

    fun updateJob(auth: AuthState, id: String, body: JSONObject) {
        request(auth, "/api/hermes/jobs/${enc(id)}", "PATCH", body)
    }

    fun runJob(auth: AuthState, id: String) {
        request(auth, "/api/hermes/jobs/${enc(id)}/run", "POST")
    }

    fun pauseJob(auth: AuthState, id: String) {
        request(auth, "/api/hermes/jobs/${enc(id)}/pause", "POST")
    }

    fun resumeJob(auth: AuthState, id: String) {
        request(auth, "/api/hermes/jobs/${enc(id)}/resume", "POST")
    }

    fun deleteJob(auth: AuthState, id: String) {
        request(auth, "/api/hermes/jobs/${enc(id)}", "DELETE")
    }

    /**
     * Lists the history runs of one job. The job id goes into a query string, so enc form-encodes
     * it; missing run fields become "" or 0.
     */
    fun fetchCronRuns(auth: AuthState, jobId: String): List<HermesRunEntry> {
        val root = JSONObject(request(auth, "/api/cron-history?jobId=${enc(jobId)}"))
        val arr = root.optJSONArray("runs") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { index ->
            val item = arr.optJSONObject(index) ?: return@mapNotNull null
            HermesRunEntry(
                jobId = item.optString("jobId"),
                fileName = item.optString("fileName"),
                runTime = item.optString("runTime"),
                size = item.optInt("size"),
            )
        }
    }

    /**
     * Fetches one run's output, with job id and file name as path segments, so pathEnc is used to
     * keep spaces as %20.
     */
    fun readCronRun(auth: AuthState, run: HermesRunEntry): String {
        val text = request(auth, "/api/cron-history/${pathEnc(run.jobId)}/${pathEnc(run.fileName)}")
        // If the reply is a JSON object, its "content" field is returned, or the whole text when
        // that field is absent; if it is not JSON at all, parsing fails and the raw text is
        // returned unchanged.
        return runCatching { JSONObject(text).optString("content", text) }.getOrDefault(text)
    }

    /**
     * Builds a flat, de-duplicated model list from either a grouped or a flat reply shape; the
     * first non-null of "providers", "groups" or "configured" is taken as the group array.
     */
    fun fetchModels(auth: AuthState): List<HermesModel> {
        val root = JSONObject(request(auth, "/api/hermes/available-models"))
        val result = mutableListOf<HermesModel>()
        val groups = root.optJSONArray("providers")
            ?: root.optJSONArray("groups")
            ?: root.optJSONArray("configured")
        if (groups != null) {
            for (i in 0 until groups.length()) {
                val group = groups.optJSONObject(i) ?: continue
                // Provider id comes from "provider", else "id"; the display label falls back to
                // that provider id.
                val provider = group.optString("provider", group.optString("id"))
                val providerLabel = group.optString("label", provider)
                val models = group.optJSONArray("models") ?: JSONArray()
                for (j in 0 until models.length()) {
                    // Model entries can be plain strings or objects. Objects give their id from
                    // "id", else "model"; strings and other values use their text; a null slot
                    // yields "" and is skipped.
                    val raw = models.opt(j)
                    val item = raw as? JSONObject
                    val modelId = when (raw) {
                        is JSONObject -> raw.optString("id", raw.optString("model"))
                        null -> ""
                        else -> raw.toString()
                    }
                    if (modelId.isBlank()) continue
                    // Extra metadata may live under "meta" or "model_meta"; only object entries
                    // have it.
                    val meta = item?.optJSONObject("meta") ?: item?.optJSONObject("model_meta")
                    // Example: provider "p1" labelled "P One" with model "m1" gives id "p1::m1"
                    // and label "P One / m1".
                    result += HermesModel(
                        id = compositeId(provider, modelId),
                        modelId = modelId,
                        provider = provider,
                        label = "$providerLabel / $modelId",
                        contextTokens = item?.optInt("context_tokens", item.optInt("contextTokens", meta?.optInt("context_limit", 0) ?: 0)) ?: 0,
                        preview = item?.optBoolean("preview", meta?.optBoolean("preview", false) ?: false) ?: false,
                    )
                }
            }
        }
        // The top-level "models" array is read only when the grouped arrays produced nothing, so a
        // reply carrying both shapes uses just the groups.
        val flat = root.optJSONArray("models")
        if (result.isEmpty() && flat != null) {
            for (i in 0 until flat.length()) {
                val raw = flat.opt(i)
                val item = raw as? JSONObject
                val modelId = item?.optString("id", item.optString("model")) ?: raw?.toString().orEmpty()
                val provider = item?.optString("provider").orEmpty()
                val meta = item?.optJSONObject("meta") ?: item?.optJSONObject("model_meta")
                if (modelId.isBlank()) continue
                result += HermesModel(
                    id = compositeId(provider, modelId),
                    modelId = modelId,
                    provider = provider,
                    label = item?.optString("label").orEmpty().ifBlank { modelId },
                    contextTokens = item?.let { it.optInt("context_tokens", it.optInt("contextTokens", meta?.optInt("context_limit", 0) ?: 0)) } ?: 0,
                    preview = item?.optBoolean("preview", meta?.optBoolean("preview", false) ?: false) ?: false,
                )
            }
        }
        // distinctBy keeps the first occurrence of each composite id; the result is then ordered
        // by provider and by model id within a provider, so models without a provider come first.
        return result.distinctBy { it.id }.sortedWith(compareBy({ it.provider }, { it.modelId }))
    }

    /**
     * Reads the same endpoint as fetchModels in a separate request, but keeps the provider level,
     * with model names as plain strings.
     */
    fun fetchProviderGroups(auth: AuthState): List<HermesProviderGroup> {
        val root = JSONObject(request(auth, "/api/hermes/available-models"))
        val groups = root.optJSONArray("providers")
            ?: root.optJSONArray("groups")
            ?: root.optJSONArray("configured")
            ?: JSONArray()
        return (0 until groups.length()).mapNotNull { index ->
            val item = groups.optJSONObject(index) ?: return@mapNotNull null
            // Groups without a provider or id are dropped via the early return from mapNotNull.
            val provider = item.optString("provider", item.optString("id")).ifBlank { return@mapNotNull null }
            val models = item.optJSONArray("models") ?: JSONArray()
            HermesProviderGroup(
                provider = provider,
                label = item.optString("label", provider),
                baseUrl = item.optString("base_url"),
                models = (0 until models.length()).mapNotNull { models.optString(it).ifBlank { null } },
                builtin = item.optBoolean("builtin", false),
            )
        }.sortedWith(compareBy<HermesProviderGroup> { !it.builtin }.thenBy { it.label.lowercase() })
    }

    /**
     * Sends the bare modelId, not the composite id; the provider field is omitted when blank
     * rather than sent empty.
     */
    fun setDefaultModel(auth: AuthState, model: HermesModel) {
        val body = JSONObject().put("default", model.modelId)
        if (model.provider.isNotBlank()) body.put("provider", model.provider)
        request(auth, "/api/hermes/config/model", "PUT", body)
    }

    fun refreshProviderModelCache(auth: AuthState) {
        request(auth, "/api/hermes/provider-models/cache/refresh", "POST")
    }

    fun addCustomModel(auth: AuthState, provider: String, model: String) {
        request(
            auth,
            "/api/hermes/custom-model",
            "PUT",
            JSONObject().put("provider", provider).put("model", model),
        )
    }

    /**
     * Returns null only when the server answers 404, meaning no stored context for that pair;
     * every other HTTP error is rethrown, and network or parse errors propagate unchanged.
     */
    fun fetchModelContext(auth: AuthState, provider: String, model: String): HermesModelContext? {
        val root = try {
            JSONObject(request(auth, "/api/hermes/model-context?provider=${enc(provider)}&model=${enc(model)}"))
        } catch (error: HermesHttpException) {
            if (error.code == 404) return null
            throw error
        }
        // The reply may wrap the record in "data" or return it at the top level; both are read the
        // same way, and missing fields fall back to the requested provider and model.
        val data = root.optJSONObject("data") ?: root
        return HermesModelContext(
            id = data.optInt("id", 0),
            provider = data.optString("provider", provider),
            model = data.optString("model", model),
            contextLimit = data.optInt("context_limit", data.optInt("contextLimit", 0)),
        )
    }

    /**
     * Provider and model appear both as path segments, via pathEnc, and in the body; the returned
     * record prefers the server's values.
     */
    fun setModelContext(
        auth: AuthState,
        provider: String,
        model: String,
        contextLimit: Int,
    ): HermesModelContext {
        val root = JSONObject(
            request(
                auth,
                "/api/hermes/model-context/${pathEnc(provider)}/${pathEnc(model)}",
                "PUT",
                JSONObject()
                    .put("provider", provider)
                    .put("model", model)
                    .put("context_limit", contextLimit),
            ),
        )
        val data = root.optJSONObject("data") ?: root
        return HermesModelContext(
            id = data.optInt("id", 0),
            provider = data.optString("provider", provider),
            model = data.optString("model", model),
            contextLimit = data.optInt("context_limit", data.optInt("contextLimit", contextLimit)),
        )
    }

    /**
     * Returns the task catalog and the current per-task settings from one call.
     */
    fun fetchAuxiliaryModels(auth: AuthState): HermesAuxiliaryPayload {
        val root = JSONObject(request(auth, "/api/hermes/config/auxiliary-models"))
        val taskArray = root.optJSONArray("tasks") ?: JSONArray()
        val tasks = (0 until taskArray.length()).mapNotNull { index ->
            val item = taskArray.optJSONObject(index) ?: return@mapNotNull null
            // Tasks need a non-blank "key"; the label defaults to that key and timeouts default to
            // 0.
            val key = item.optString("key").ifBlank { return@mapNotNull null }
            HermesAuxiliaryTask(
                key = key,
                label = item.optString("label", key),
                defaultTimeout = item.optInt("default_timeout", 0),
                defaultDownloadTimeout = item.optInt("default_download_timeout", 0),
            )
        }
        // linkedMapOf keeps the iteration order of the JSON keys; a key whose value is not an
        // object still gets an entry, with default settings.
        val auxiliary = root.optJSONObject("auxiliary") ?: JSONObject()
        val settings = linkedMapOf<String, HermesAuxiliarySettings>()
        val keys = auxiliary.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            settings[key] = auxiliary.optJSONObject(key).toAuxiliarySettings()
        }
        return HermesAuxiliaryPayload(tasks = tasks, settings = settings)
    }

    /**
     * Saves all given settings in one PUT and returns what the server stored, with the task list
     * left empty.
     */
    fun saveAuxiliaryModels(
        auth: AuthState,
        settings: Map<String, HermesAuxiliarySettings>,
    ): HermesAuxiliaryPayload {
        val auxiliary = JSONObject()
        // Each settings value is serialized with its toJson under its task key inside an
        // "auxiliary" wrapper.
        settings.forEach { (key, value) -> auxiliary.put(key, value.toJson()) }
        val root = JSONObject(
            request(
                auth,
                "/api/hermes/config/auxiliary-models",
                "PUT",
                JSONObject().put("auxiliary", auxiliary),
            ),
        )
        // When the reply has no "auxiliary" object, the request payload itself is parsed back, so
        // the result mirrors what was sent.
        val saved = root.optJSONObject("auxiliary") ?: auxiliary
        val normalized = linkedMapOf<String, HermesAuxiliarySettings>()
        val keys = saved.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            normalized[key] = saved.optJSONObject(key).toAuxiliarySettings()
        }
        return HermesAuxiliaryPayload(emptyList(), normalized)
    }

    /**
     * Provider and model go in the query string, so enc form-encodes them.
     */
    fun removeCustomModel(auth: AuthState, provider: String, model: String) {
        request(auth, "/api/hermes/custom-model?provider=${enc(provider)}&model=${enc(model)}", "DELETE")
    }

    /**
     * Asks the server to list models for a provider described by label, base URL and API key, all
     * sent in the POST body; blank names are dropped.
     */
    fun fetchProviderModels(
        auth: AuthState,
        provider: String,
        label: String,
        baseUrl: String,
        apiKey: String,
    ): List<String> {
        val root = JSONObject(
            request(
                auth,
                "/api/hermes/provider-models",
                "POST",
                JSONObject()
                    .put("provider", provider)
                    .put("label", label)
                    .put("base_url", baseUrl)
                    .put("api_key", apiKey),
            ),
        )
        val models = root.optJSONArray("models") ?: JSONArray()
        return (0 until models.length()).mapNotNull { index -> models.optString(index).ifBlank { null } }
    }

    /**
     * Returns the whole config reply as a JSONObject; fetchChannels reads its platform sections.
     */
    fun fetchConfig(auth: AuthState): JSONObject {
        return JSONObject(request(auth, "/api/hermes/config"))
    }

    /**
     * Updates one config section; "restart" is included only when the caller passes a non-null
     * value.
     */
    fun saveSection(auth: AuthState, section: String, values: JSONObject, restart: Boolean? = null) {
        val body = JSONObject().put("section", section).put("values", values)
        if (restart != null) body.put("restart", restart)
        request(auth, "/api/hermes/config", "PUT", body)
    }

    /**
     * Usage statistics always cover a fixed 7-day window.
     */
    fun fetchUsage(auth: AuthState): JSONObject {
        return JSONObject(request(auth, "/api/hermes/usage/stats?days=7"))
    }

    /**
     * Collects skills from category groups and the archived list, and falls back to a flat
     * "skills" array only when both gave nothing.
     */
    fun fetchSkills(auth: AuthState): List<HermesSkill> {
        val root = JSONObject(request(auth, "/api/hermes/skills"))
        val result = mutableListOf<HermesSkill>()
        val categories = root.optJSONArray("categories") ?: JSONArray()
        for (i in 0 until categories.length()) {
            val category = categories.optJSONObject(i) ?: continue
            val name = category.optString("name")
            val skills = category.optJSONArray("skills") ?: JSONArray()
            for (j in 0 until skills.length()) {
                // The category name is the fallback: a skill's own "category" field, if present,
                // overrides it.
                skills.optJSONObject(j)?.toHermesSkill(name)?.let { result += it }
            }
        }
        val archived = root.optJSONArray("archived") ?: JSONArray()
        for (i in 0 until archived.length()) {
            // Archived skills get "archived" as their fallback category, again unless they carry
            // their own.
            archived.optJSONObject(i)?.toHermesSkill("archived")?.let { result += it }
        }
        root.optJSONArray("skills")?.takeIf { result.isEmpty() }?.let { skills ->
            for (i in 0 until skills.length()) {
                val skill = skills.optJSONObject(i) ?: continue
                skill.toHermesSkill(skill.optString("category"))?.let { result += it }
            }
        }
        // Pinned skills come first, since compareByDescending puts true before false; then
        // category and name, both ignoring case.
        return result.sortedWith(
            compareByDescending<HermesSkill> { it.pinned }
                .thenBy { it.category.lowercase() }
                .thenBy { it.name.lowercase() },
        )
    }

    /**
     * Enables or disables a skill by name; nothing is returned, and failures surface as exceptions
     * from request.
     */
    fun toggleSkill(auth: AuthState, name: String, enabled: Boolean) {
        request(auth, "/api/hermes/skills/toggle", "PUT", JSONObject().put("name", name).put("enabled", enabled))
    }

    fun pinSkill(auth: AuthState, name: String, pinned: Boolean) {
        request(auth, "/api/hermes/skills/pin", "PUT", JSONObject().put("name", name).put("pinned", pinned))
    }

    /**
     * Reads skill usage totals, daily counts and the top skills over a window of days.
     */
    fun fetchSkillUsageStats(auth: AuthState, days: Int): HermesSkillUsageStats {
        // days is clamped into 1..90 for the query, so 0 becomes 1 and 365 becomes 90.
        val root = JSONObject(request(auth, "/api/hermes/skills/usage/stats?days=${days.coerceIn(1, 90)}"))
        val summary = root.optJSONObject("summary") ?: JSONObject()
        val byDay = root.optJSONArray("by_day") ?: root.optJSONArray("byDay") ?: JSONArray()
        val topSkills = root.optJSONArray("top_skills") ?: root.optJSONArray("topSkills") ?: JSONArray()
        return HermesSkillUsageStats(
            periodDays = root.optInt("period_days", root.optInt("periodDays", days)),
            summary = HermesSkillUsageSummary(
                totalLoads = summary.optInt("total_skill_loads", summary.optInt("totalSkillLoads", 0)),
                totalEdits = summary.optInt("total_skill_edits", summary.optInt("totalSkillEdits", 0)),
                totalActions = summary.optInt("total_skill_actions", summary.optInt("totalSkillActions", 0)),
                distinctSkills = summary.optInt("distinct_skills_used", summary.optInt("distinctSkillsUsed", 0)),
            ),
            byDay = (0 until byDay.length()).mapNotNull { index ->
                val item = byDay.optJSONObject(index) ?: return@mapNotNull null
                HermesSkillUsageDaily(
                    date = item.optString("date"),
                    viewCount = item.optInt("view_count", item.optInt("viewCount", 0)),
                    manageCount = item.optInt("manage_count", item.optInt("manageCount", 0)),
                    totalCount = item.optInt("total_count", item.optInt("totalCount", 0)),
                )
            },
            topSkills = (0 until topSkills.length()).mapNotNull { index ->
                val item = topSkills.optJSONObject(index) ?: return@mapNotNull null
                // Top-skill entries without a skill name are dropped.
                val skill = item.optString("skill").ifBlank { return@mapNotNull null }
                HermesSkillUsageTop(
                    skill = skill,
                    viewCount = item.optInt("view_count", item.optInt("viewCount", 0)),
                    manageCount = item.optInt("manage_count", item.optInt("manageCount", 0)),
                    totalCount = item.optInt("total_count", item.optInt("totalCount", 0)),
                    percentage = item.optDouble("percentage", 0.0),
                    lastUsedAt = item.optDouble("last_used_at", item.optDouble("lastUsedAt", 0.0)).normalizedTimestamp(),
                )
            },
        )
    }

    /**
     * Returns plugins plus the server's runtime metadata.
     */
    fun fetchPlugins(auth: AuthState): HermesPluginsState {
        val root = JSONObject(request(auth, "/api/hermes/plugins"))
        val plugins = root.optJSONArray("plugins") ?: JSONArray()
        val metadata = root.optJSONObject("metadata") ?: JSONObject()
        return HermesPluginsState(
            plugins = (0 until plugins.length()).mapNotNull { plugins.optJSONObject(it)?.toHermesPlugin() }
                .sortedWith(compareBy({ pluginStatusOrder(it.effectiveStatus) }, { it.displayName.lowercase() })),
            warnings = root.optJSONArray("warnings").stringList(),
            hermesAgentRoot = metadata.optString("hermesAgentRoot", metadata.optString("hermes_agent_root")),
            pythonExecutable = metadata.optString("pythonExecutable", metadata.optString("python_executable")),
            cwd = metadata.optString("cwd"),
            projectPluginsEnabled = metadata.optBoolean(
                "projectPluginsEnabled",
                metadata.optBoolean("project_plugins_enabled", false),
            ),
        )
    }

    /**
     * Combines two requests: channel on/off states from the channels endpoint and per-channel
     * config and credentials from the full config.
     */
    fun fetchChannels(auth: AuthState): List<HermesChannelState> {
        val statuses = JSONObject(request(auth, "/api/hermes/channels"))
        val config = fetchConfig(auth)
        val platforms = config.optJSONObject("platforms") ?: JSONObject()
        // The list always follows channelPlatforms, so all eight channels appear in that fixed
        // order even when the server knows nothing about one.
        return channelPlatforms().map { (id, label) ->
            val status = statuses.optJSONObject(id) ?: JSONObject()
            // A channel missing from any source gets enabled false and empty config and credential
            // objects.
            HermesChannelState(
                id = id,
                name = label,
                enabled = status.optBoolean("enabled", false),
                config = config.optJSONObject(id) ?: JSONObject(),
                credentials = platforms.optJSONObject(id) ?: JSONObject(),
            )
        }
    }

    /**
     * Turns a channel on or off by platform id.
     */
    fun updateChannel(auth: AuthState, platform: String, enabled: Boolean) {
        request(auth, "/api/hermes/channels/${enc(platform)}", "PUT", JSONObject().put("enabled", enabled))
    }

    /**
     * Sends credential values for one platform to the shared credentials endpoint.
     */
    fun saveChannelCredentials(auth: AuthState, platform: String, values: JSONObject) {
        request(
            auth,
            "/api/hermes/config/credentials",
            "PUT",
            JSONObject().put("platform", platform).put("values", values),
        )
    }

    /**
     * Room entries without an id are dropped by toHermesGroupChatRoom.
     */
    fun fetchGroupChatRooms(auth: AuthState): List<HermesGroupChatRoom> {
        val root = JSONObject(request(auth, "/api/hermes/group-chat/rooms"))
        val rooms = root.optJSONArray("rooms") ?: JSONArray()
        return (0 until rooms.length()).mapNotNull { rooms.optJSONObject(it)?.toHermesGroupChatRoom() }
    }

    /**
     * The invite code is sent only when non-blank, leaving the server to choose one otherwise.
     */
    fun createGroupChatRoom(auth: AuthState, name: String, inviteCode: String): HermesGroupChatRoom {
        val body = JSONObject().put("name", name)
        if (inviteCode.isNotBlank()) body.put("inviteCode", inviteCode)
        val root = JSONObject(request(auth, "/api/hermes/group-chat/rooms", "POST", body))
        // Accepts the room either under "room" or at the top level; if neither has an id, a
        // placeholder with blank id and zero counters is returned instead of failing.
        return (root.optJSONObject("room") ?: root).toHermesGroupChatRoom()
            ?: HermesGroupChatRoom("", name, inviteCode, 0, 0, 0, 0)
    }

    fun joinGroupChatRoom(auth: AuthState, inviteCode: String): HermesGroupChatRoom {
        // Joins with a plain GET that carries the invite code as a path segment.
        val root = JSONObject(request(auth, "/api/hermes/group-chat/rooms/join/${enc(inviteCode)}"))
        return (root.optJSONObject("room") ?: root).toHermesGroupChatRoom()
            ?: HermesGroupChatRoom("", "", inviteCode, 0, 0, 0, 0)
    }

    fun fetchGroupChatRoomDetail(auth: AuthState, roomId: String): HermesGroupChatDetail {
        val root = JSONObject(request(auth, "/api/hermes/group-chat/rooms/${enc(roomId)}?limit=120"))
        // When the reply lacks "room", an object holding only the requested id is parsed, so the
        // room id is still set.
        val room = (root.optJSONObject("room") ?: JSONObject().put("id", roomId)).toHermesGroupChatRoom()
            ?: HermesGroupChatRoom(roomId, roomId, "", 0, 0, 0, 0)
        val messages = root.optJSONArray("messages") ?: JSONArray()
        // The message count is capped at 120 by the query; agents and members are reported only as
        // counts of their arrays.
        return HermesGroupChatDetail(
            room = room,
            messages = (0 until messages.length()).mapNotNull { messages.optJSONObject(it)?.toHermesGroupChatMessage(room.id) },
            agents = root.optJSONArray("agents")?.length() ?: 0,
            members = root.optJSONArray("members")?.length() ?: 0,
        )
    }

    fun deleteGroupChatRoom(auth: AuthState, roomId: String) {
        request(auth, "/api/hermes/group-chat/rooms/${enc(roomId)}", "DELETE")
    }

    /**
     * Chooses by the first non-blank character: "[" gives a JSONArray and anything else is parsed
     * as a JSONObject, which throws for non-JSON text.
     */
    fun fetchSimple(auth: AuthState, path: String): Any {
        val text = request(auth, path)
        return if (text.trim().startsWith("[")) JSONArray(text) else JSONObject(text)
    }

    /**
     * Lists up to 40 recent conversations for the active profile.
     */
    fun fetchConversations(auth: AuthState): List<HermesChatSession> {
        val root = JSONObject(
            runCatching { request(auth, conversationsPath(auth, "cli", 40)) }
                .getOrElse { request(auth, conversationsPath(auth, null, 40)) }
        )
        val sessions = root.optJSONArray("sessions") ?: JSONArray()
        return (0 until sessions.length()).mapNotNull { index ->
            val item = sessions.optJSONObject(index) ?: return@mapNotNull null
            // The session id comes from "id", else "session_id"; sessions with neither are
            // skipped.
            val id = item.optString("id", item.optString("session_id")).ifBlank { return@mapNotNull null }
            HermesChatSession(
                id = id,
                title = item.optString("title").takeIf { it != "null" }.orEmpty(),
                preview = item.optString("preview"),
                model = item.optString("model"),
                provider = item.optString("provider"),
                lastActive = item.optLong("last_active", item.optLong("started_at", 0L)),
                messageCount = item.optInt("message_count", 0),
            )
        }
    }

    /**
     * Returns the first page of up to limit messages of one session, starting at offset 0.
     */
    fun fetchConversationMessages(auth: AuthState, sessionId: String, limit: Int = 160): List<HermesChatMessage> {
        val root = try {
            JSONObject(request(auth, conversationMessagesPath(auth, sessionId, limit)))
        } catch (error: HermesHttpException) {
            // A 404, such as a session that does not exist there, yields an empty list; other HTTP
            // errors are rethrown.
            if (error.code == 404) return emptyList()
            throw error
        }
        val messages = root.optJSONArray("messages") ?: JSONArray()
        return (0 until messages.length()).mapNotNull { index ->
            val item = messages.optJSONObject(index) ?: return@mapNotNull null
            val role = item.optString("role").ifBlank { return@mapNotNull null }
            HermesChatMessage(
                id = item.optString("id", "$sessionId-$index"),
                sessionId = item.optString("session_id", sessionId),
                role = role,
                content = contentText(item.opt("content")),
                timestamp = item.optLong("timestamp", 0L),
            )
        }
    }

    /**
     * Builds the conversations query. Example: source "cli", limit 40, profile "p" gives
     * "...conversations?humanOnly=false&limit=40&source=cli&profile=p".
     */
    private fun conversationsPath(auth: AuthState, source: String?, limit: Int): String {
        val params = mutableListOf("humanOnly=false", "limit=$limit")
        // A null or blank source leaves the filter out, which is what the fallback in
        // fetchConversations relies on.
        source?.takeIf { it.isNotBlank() }?.let { params += "source=${enc(it)}" }
        if (auth.normalizedProfile.isNotBlank()) params += "profile=${enc(auth.normalizedProfile)}"
        return "/api/hermes/sessions/conversations?${params.joinToString("&")}"
    }

    /**
     * Same profile rule as conversationsPath; the session id is a path segment here but still goes
     * through enc.
     */
    private fun conversationMessagesPath(auth: AuthState, sessionId: String, limit: Int): String {
        val params = mutableListOf("offset=0", "limit=$limit")
        if (auth.normalizedProfile.isNotBlank()) params += "profile=${enc(auth.normalizedProfile)}"
        return "/api/hermes/sessions/conversations/${enc(sessionId)}/messages/paginated?${params.joinToString("&")}"
    }

    /**
     * Renames a session by posting the new title.
     */
    fun renameSession(auth: AuthState, sessionId: String, title: String) {
        request(auth, "/api/hermes/sessions/${enc(sessionId)}/rename", "POST", JSONObject().put("title", title))
    }

    fun deleteSession(auth: AuthState, sessionId: String) {
        request(auth, "/api/hermes/sessions/${enc(sessionId)}", "DELETE")
    }

    /**
     * Unlike the conversation paths, the profile parameter is always sent, even when blank, as
     * "profile=".
     */
    fun fetchHermesHistorySessions(auth: AuthState): List<HermesHistorySession> {
        val root = JSONObject(request(auth, "/api/hermes/sessions/hermes?profile=${enc(auth.normalizedProfile)}"))
        val sessions = root.optJSONArray("sessions") ?: JSONArray()
        return (0 until sessions.length()).mapNotNull { sessions.optJSONObject(it)?.toHermesHistorySession() }
    }

    /**
     * Loads one history session and its messages, returning the refreshed session paired with the
     * message list.
     */
    fun fetchHermesHistoryDetail(
        auth: AuthState,
        session: HermesHistorySession,
    ): Pair<HermesHistorySession, List<HermesChatMessage>> {
        // A blank profile is replaced by "default" in the query.
        val profile = session.profile.ifBlank { "default" }
        val root = JSONObject(
            request(auth, "/api/hermes/sessions/hermes/${enc(session.id)}?profile=${enc(profile)}"),
        )
        val sessionJson = root.optJSONObject("session") ?: root
        // When the reply's session object has no id, the session that was passed in is returned
        // instead.
        val detail = sessionJson.toHermesHistorySession() ?: session
        // Messages are looked up first inside the session object and then at the top level.
        val messages = sessionJson.optJSONArray("messages") ?: root.optJSONArray("messages") ?: JSONArray()
        return detail to (0 until messages.length()).mapNotNull { index ->
            val item = messages.optJSONObject(index) ?: return@mapNotNull null
            val role = item.optString("role").ifBlank { return@mapNotNull null }
            HermesChatMessage(
                id = item.optString("id", "${session.id}-$index"),
                sessionId = item.optString("session_id", session.id),
                role = role,
                content = contentText(item.opt("content")),
                timestamp = item.optLong("timestamp", 0L),
            )
        }
    }

    /**
     * Returns the server's "ok" flag, which is false when the field is absent.
     */
    fun importHermesHistorySession(auth: AuthState, session: HermesHistorySession): Boolean {
        val profile = session.profile.ifBlank { "default" }
        val root = JSONObject(
            request(
                auth,
                "/api/hermes/sessions/hermes/${enc(session.id)}/import?profile=${enc(profile)}",
                "POST",
            ),
        )
        return root.optBoolean("ok", false)
    }

    /**
     * Lists coding-agent tools and their install state.
     */
    fun fetchCodingAgents(auth: AuthState): List<HermesCodingAgentStatus> {
        val root = JSONObject(request(auth, "/api/coding-agents"))
        val tools = root.optJSONArray("tools") ?: JSONArray()
        return (0 until tools.length()).mapNotNull { tools.optJSONObject(it)?.toHermesCodingAgentStatus() }
    }

    /**
     * Install and delete both return the tool list from the reply, so callers can refresh state
     * without a second request.
     */
    fun installCodingAgent(auth: AuthState, id: String): List<HermesCodingAgentStatus> {
        return codingAgentMutation(auth, id, "POST", "/install")
    }

    fun deleteCodingAgent(auth: AuthState, id: String): List<HermesCodingAgentStatus> {
        return codingAgentMutation(auth, id, "DELETE", "")
    }

    /**
     * Prepares launching a coding agent, either scoped to a chosen provider and model or using the
     * global configuration.
     */
    fun prepareCodingAgentLaunch(
        auth: AuthState,
        id: String,
        provider: String,
        model: String,
        baseUrl: String = "",
        apiKey: String = "",
        apiMode: String = defaultCodingAgentApiMode(id),
        native: Boolean = false,
    ): HermesCodingAgentLaunchResult {
        // Both provider and model must be non-blank to select scoped mode; otherwise the body
        // carries only mode and profile.
        val hasSelection = provider.isNotBlank() && model.isNotBlank()
        val body = JSONObject()
            .put("mode", if (hasSelection) "scoped" else "global")
            .put("profile", auth.normalizedProfile)
        if (hasSelection) {
            body
                .put("provider", provider)
                .put("model", model)
                .put("baseUrl", baseUrl)
                .put("apiKey", apiKey)
                .put("apiMode", apiMode)
        }
        // native switches the endpoint from ".../launch/prepare" to ".../launch/native".
        val path = if (native) "native" else "prepare"
        val root = JSONObject(request(auth, "/api/coding-agents/${enc(id)}/launch/$path", "POST", body))
        return HermesCodingAgentLaunchResult(
            agentId = root.optString("agentId", root.optString("agent_id", id)),
            mode = root.optString("mode"),
            profile = root.optString("profile"),
            provider = root.optString("provider"),
            model = root.optString("model"),
            rootDir = root.optString("rootDir", root.optString("root_dir")),
            workspaceDir = root.optString("workspaceDir", root.optString("workspace_dir")),
            command = root.optString("command"),
            shellCommand = root.optString("shellCommand", root.optString("shell_command")),
            nativeTerminal = root.optBoolean("nativeTerminal", root.optBoolean("native_terminal", false)),
            terminal = root.optString("terminal"),
        )
    }

    /**
     * ok defaults to true when the reply omits it; missing servers yield an empty list.
     */
    fun fetchMcpServers(auth: AuthState): HermesMcpServersState {
        val root = JSONObject(request(auth, "/api/hermes/mcp/servers"))
        val arr = root.optJSONArray("servers") ?: JSONArray()
        return HermesMcpServersState(
            ok = root.optBoolean("ok", true),
            servers = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toHermesMcpServer() },
            totalTools = root.optInt("total_tools", root.optInt("totalTools", 0)),
            error = root.optString("error"),
        )
    }

    /**
     * The reply may hold results for several servers; the tools of the first entry whose server
     * equals the requested name are returned, and an empty list when none matches.
     */
    fun fetchMcpTools(auth: AuthState, server: String): List<HermesMcpToolDetail> {
        val root = JSONObject(request(auth, "/api/hermes/mcp/tools?server=${enc(server)}"))
        val results = root.optJSONArray("results") ?: JSONArray()
        for (index in 0 until results.length()) {
            val result = results.optJSONObject(index) ?: continue
            if (result.optString("server") != server) continue
            val tools = result.optJSONArray("tools") ?: JSONArray()
            return (0 until tools.length()).mapNotNull { tools.optJSONObject(it)?.toHermesMcpToolDetail() }
        }
        return emptyList()
    }

    /**
     * A blank server reloads without a query; otherwise only the named server is targeted.
     */
    fun reloadMcp(auth: AuthState, server: String = ""): HermesMcpActionResult {
        val query = if (server.isBlank()) "" else "?server=${enc(server)}"
        return JSONObject(request(auth, "/api/hermes/mcp/reload$query", "POST")).toHermesMcpActionResult()
    }

    /**
     * The server name is a path segment here, hence pathEnc.
     */
    fun testMcpServer(auth: AuthState, server: String): HermesMcpActionResult {
        return JSONObject(request(auth, "/api/hermes/mcp/servers/${pathEnc(server)}/test", "POST"))
            .toHermesMcpActionResult()
    }

    /**
     * Gathers one runtime snapshot; each missing section is parsed from an empty object so its
     * fields get defaults.
     */
    fun fetchPerformanceRuntime(auth: AuthState): HermesPerformanceRuntimeSnapshot {
        val root = JSONObject(request(auth, "/api/hermes/performance/runtime"))
        return HermesPerformanceRuntimeSnapshot(
            timestamp = root.optDouble("timestamp", System.currentTimeMillis().toDouble()),
            system = (root.optJSONObject("system") ?: JSONObject()).toPerformanceSystem(),
            web = (root.optJSONObject("web") ?: JSONObject()).toPerformanceWeb(),
            bridge = (root.optJSONObject("bridge") ?: JSONObject()).toPerformanceBridge(),
            sessions = (root.optJSONObject("sessions") ?: JSONObject()).toPerformanceSessions(),
        )
    }

    /**
     * All device calls return the full discovery state from their reply, so a single mapper,
     * toDeviceDiscoveryState, serves every one.
     */
    fun fetchDevices(auth: AuthState): HermesDeviceDiscoveryState {
        return JSONObject(request(auth, "/api/devices")).toDeviceDiscoveryState()
    }

    fun scanDevices(auth: AuthState): HermesDeviceDiscoveryState {
        return JSONObject(request(auth, "/api/devices/scan", "POST")).toDeviceDiscoveryState()
    }

    fun requestDevicePairing(auth: AuthState, id: String): HermesDeviceDiscoveryState {
        return JSONObject(request(auth, "/api/devices/${enc(id)}/request", "POST")).toDeviceDiscoveryState()
    }

    /**
     * Requests pairing with a device given by URL in the POST body instead of by discovered id.
     */
    fun requestDevicePairingByUrl(auth: AuthState, url: String): HermesDeviceDiscoveryState {
        return JSONObject(
            request(
                auth,
                "/api/devices/manual-request",
                "POST",
                JSONObject().put("url", url),
            )
        ).toDeviceDiscoveryState()
    }

    /**
     * Maps an action name to method and path: "approve", "reject", "block" and "unblock" POST to a
     * segment of the same name; "deleteHistory" sends DELETE to "request-history".
     */
    fun updateDevicePairing(auth: AuthState, id: String, action: String): HermesDeviceDiscoveryState {
        val method = if (action == "deleteHistory") "DELETE" else "POST"
        val suffix = when (action) {
            "approve", "reject", "block", "unblock" -> action
            "deleteHistory" -> "request-history"
            else -> throw IllegalArgumentException("Unknown device action: $action")
        }
        return JSONObject(request(auth, "/api/devices/${enc(id)}/$suffix", method)).toDeviceDiscoveryState()
    }

    /**
     * The file list may be under "files" or "logs"; entries need a name from "name" or "file".
     */
    fun fetchLogFiles(auth: AuthState): List<HermesLogFileRow> {
        val root = JSONObject(request(auth, "/api/hermes/logs"))
        val files = root.optJSONArray("files") ?: root.optJSONArray("logs") ?: JSONArray()
        return (0 until files.length()).mapNotNull { index ->
            val item = files.optJSONObject(index) ?: return@mapNotNull null
            HermesLogFileRow(
                name = item.optString("name", item.optString("file")).ifBlank { return@mapNotNull null },
                size = item.optString("size"),
                modified = item.optString("modified"),
            )
        }
    }

    /**
     * Reads the last lines of a log file, trying a structured endpoint first and a plain one
     * second.
     */
    fun readLog(auth: AuthState, file: String, lines: Int = 800): String {
        return runCatching {
            // Any exception in this block, HTTP, network or JSON, moves to the fallback; a
            // successful reply with no entries returns "" without falling back.
            val root = JSONObject(request(auth, "/api/hermes/logs/${pathEnc(file)}?lines=$lines"))
            val entries = root.optJSONArray("entries") ?: JSONArray()
            (0 until entries.length()).mapNotNull { index ->
                val item = entries.optJSONObject(index) ?: return@mapNotNull null
                // An entry's "raw" text wins; otherwise non-blank timestamp, level, logger and
                // message are joined with spaces, and entries still blank are dropped.
                val text = item.optString("raw").ifBlank {
                    listOf(
                        item.optString("timestamp"),
                        item.optString("level"),
                        item.optString("logger"),
                        item.optString("message"),
                    ).filter { it.isNotBlank() }.joinToString(" ")
                }
                text.takeIf { it.isNotBlank() }
            }.joinToString("\n")
        }.getOrElse {
            // The fallback passes the same count as limit with tail=1; errors here propagate to
            // the caller.
            val root = JSONObject(request(auth, "/api/hermes/logs/read?file=${enc(file)}&limit=$lines&tail=1"))
            root.optJSONArray("lines")?.let { arr ->
                (0 until arr.length()).mapNotNull { i -> arr.optString(i).ifBlank { null } }.joinToString("\n")
            } ?: root.toString(2)
        }
    }

    /**
     * Accepts either a bare JSON array or an object holding "boards".
     */
    fun fetchKanbanBoards(auth: AuthState): List<HermesKanbanBoard> {
        val text = request(auth, "/api/hermes/kanban/boards")
        // Parsing as an array throws when the text is an object, which moves to the object shape;
        // text that is neither throws from the JSONObject constructor.
        val boards = runCatching { JSONArray(text) }.getOrElse {
            JSONObject(text).optJSONArray("boards") ?: JSONArray()
        }
        return (0 until boards.length()).mapNotNull {
            val item = boards.optJSONObject(it) ?: return@mapNotNull null
            // The slug falls back to the name, and the name to the slug; boards with neither are
            // skipped.
            val slug = item.optString("slug", item.optString("name")).ifBlank { return@mapNotNull null }
            HermesKanbanBoard(slug = slug, name = item.optString("name", slug), icon = item.optString("icon"))
        }
    }

    /**
     * Lists tasks of one board, optionally filtered by status; blank status leaves the filter out.
     */
    fun fetchKanbanTasks(auth: AuthState, board: String, status: String = ""): List<HermesKanbanTask> {
        val path = buildString {
            append("/api/hermes/kanban?board=${enc(board)}")
            if (status.isNotBlank()) append("&status=${enc(status)}")
        }
        val text = request(auth, path)
        // Same two reply shapes as the boards list: a bare array or an object with "tasks".
        val tasks = runCatching { JSONArray(text) }.getOrElse { JSONObject(text).optJSONArray("tasks") ?: JSONArray() }
        return (0 until tasks.length()).mapNotNull { tasks.optJSONObject(it)?.toHermesKanbanTask() }
    }

    fun createKanbanTask(auth: AuthState, board: String, title: String, status: String = "todo") {
        request(auth, "/api/hermes/kanban?board=${enc(board)}", "POST", JSONObject().put("title", title).put("status", status))
    }

    /**
     * Moves one task through the bulk endpoint by wrapping its id in a one-element "ids" array.
     */
    fun moveKanbanTask(auth: AuthState, board: String, taskId: String, status: String) {
        request(
            auth,
            "/api/hermes/kanban/tasks/bulk?board=${enc(board)}",
            "POST",
            JSONObject().put("ids", JSONArray().put(taskId)).put("status", status),
        )
    }

    fun fetchKanbanTaskDetail(auth: AuthState, board: String, taskId: String): HermesKanbanTask {
        val root = JSONObject(request(auth, "/api/hermes/kanban/${enc(taskId)}?board=${enc(board)}"))
        val payload = root.optJSONObject("task") ?: root
        return payload.toHermesKanbanTask() ?: HermesKanbanTask(
            id = taskId,
            title = taskId,
            status = "todo",
            raw = payload,
        )
    }

    fun fetchPreviewStatus(auth: AuthState): HermesPreviewStatus {
        return JSONObject(request(auth, "/api/hermes/update/preview")).toPreviewStatus()
    }

    /**
     * Tags without a name are dropped; the sha may be "".
     */
    fun fetchPreviewTags(auth: AuthState): List<HermesPreviewTag> {
        val root = JSONObject(request(auth, "/api/hermes/update/preview/tags"))
        val tags = root.optJSONArray("tags") ?: JSONArray()
        return (0 until tags.length()).mapNotNull { index ->
            val item = tags.optJSONObject(index) ?: return@mapNotNull null
            val name = item.optString("name").ifBlank { return@mapNotNull null }
            HermesPreviewTag(name, item.optString("sha"))
        }
    }

    /**
     * Only "prepare" and "start" send a body, holding the tag, which may be empty; other actions
     * POST with no body.
     */
    fun runPreviewAction(auth: AuthState, action: String, tag: String = ""): HermesPreviewStatus {
        val body = when (action) {
            "prepare", "start" -> JSONObject().put("tag", tag)
            else -> null
        }
        return JSONObject(request(auth, "/api/hermes/update/preview/$action", "POST", body)).toPreviewStatus()
    }

    /**
     * Uses cleanString throughout, so null values and "null" text become "" before defaults apply.
     */
    private fun JSONObject.toHermesJob(): HermesJob {
        return HermesJob(
            id = cleanString(opt("id")).ifBlank { cleanString(opt("job_id")) },
            name = cleanString(opt("name")).ifBlank { "Untitled" },
            schedule = scheduleText(opt("schedule"), cleanString(opt("schedule_display"))),
            prompt = cleanString(opt("prompt")),
            deliver = cleanString(opt("deliver")).ifBlank { "origin" },
            model = cleanString(opt("model")),
            provider = cleanString(opt("provider")),
            enabled = optBoolean("enabled", true),
            state = cleanString(opt("state")),
            lastRunAt = cleanString(opt("last_run_at")),
            nextRunAt = cleanString(opt("next_run_at")),
            lastStatus = cleanString(opt("last_status")),
            lastError = cleanString(opt("last_error")),
        )
    }

    /**
     * Returns null when there is no id; counters accept either spelling and default to 0.
     */
    private fun JSONObject.toHermesGroupChatRoom(): HermesGroupChatRoom? {
        val id = optString("id").ifBlank { return null }
        return HermesGroupChatRoom(
            id = id,
            name = optString("name", id),
            inviteCode = optString("inviteCode", optString("invite_code")),
            triggerTokens = optInt("triggerTokens", optInt("trigger_tokens", 0)),
            maxHistoryTokens = optInt("maxHistoryTokens", optInt("max_history_tokens", 0)),
            tailMessageCount = optInt("tailMessageCount", optInt("tail_message_count", 0)),
            totalTokens = optInt("totalTokens", optInt("total_tokens", 0)),
        )
    }

    /**
     * fallbackRoomId fills in the room when a message omits it; the message is dropped only if
     * both room id and content are blank.
     */
    private fun JSONObject.toHermesGroupChatMessage(fallbackRoomId: String): HermesGroupChatMessage? {
        val roomId = optString("roomId", optString("room_id", fallbackRoomId))
        val content = contentText(opt("content"))
        if (roomId.isBlank() && content.isBlank()) return null
        return HermesGroupChatMessage(
            id = optString("id", UUID.randomUUID().toString()),
            roomId = roomId,
            senderId = optString("senderId", optString("sender_id")),
            senderName = optString("senderName", optString("sender_name", optString("senderId", "User"))),
            content = content,
            timestamp = optDouble("timestamp", 0.0).normalizedTimestamp(),
        )
    }

    /**
     * Returns null when the id is blank; profile becomes "default" when missing or blank, the
     * value the history calls rely on.
     */
    private fun JSONObject.toHermesHistorySession(): HermesHistorySession? {
        val id = optString("id")
        if (id.isBlank()) return null
        return HermesHistorySession(
            id = id,
            title = optString("title"),
            source = optString("source"),
            model = optString("model"),
            provider = optString("provider"),
            preview = optString("preview"),
            profile = optString("profile", "default").ifBlank { "default" },
            webuiImported = optBoolean("webui_imported", optBoolean("webuiImported", false)),
            messageCount = optInt("message_count", optInt("messageCount", 0)),
            startedAt = optDouble("started_at", optDouble("startedAt", 0.0)).normalizedTimestamp(),
        )
    }

    /**
     * Needs a non-blank name; enabled defaults to true and pinned to false.
     */
    private fun JSONObject.toHermesSkill(category: String): HermesSkill? {
        val name = optString("name").ifBlank { return null }
        return HermesSkill(
            name = name,
            category = optString("category", category),
            description = optString("description"),
            enabled = optBoolean("enabled", true),
            pinned = optBoolean("pinned", false),
            source = optString("source"),
            sourcePath = optString("sourcePath", optString("source_path")),
            modified = optBoolean("modified", false),
            patchCount = optInt("patchCount", optInt("patch_count", 0)),
            useCount = optInt("useCount", optInt("use_count", 0)),
            viewCount = optInt("viewCount", optInt("view_count", 0)),
        )
    }

    /**
     * Kept when either key or name is present; tool and hook lists drop blank entries.
     */
    private fun JSONObject.toHermesPlugin(): HermesPluginInfo? {
        val key = optString("key")
        val name = optString("name")
        if (key.isBlank() && name.isBlank()) return null
        return HermesPluginInfo(
            key = key,
            name = name,
            kind = optString("kind"),
            source = optString("source"),
            configStatus = optString("configStatus", optString("config_status")),
            effectiveStatus = optString("effectiveStatus", optString("effective_status")),
            version = optString("version"),
            description = optString("description"),
            author = optString("author"),
            path = optString("path"),
            providesTools = (optJSONArray("providesTools") ?: optJSONArray("provides_tools")).stringList(),
            providesHooks = (optJSONArray("providesHooks") ?: optJSONArray("provides_hooks")).stringList(),
            requiresEnv = (optJSONArray("requiresEnv") ?: optJSONArray("requires_env")).anyListText(),
        )
    }

    /**
     * Rank used to sort plugins: active states 0, "inactive" 1, "disabled" 2, any other status 3.
     */
    private fun pluginStatusOrder(status: String): Int {
        return when (status) {
            "enabled", "provider-managed", "auto-active" -> 0
            "inactive" -> 1
            "disabled" -> 2
            else -> 3
        }
    }

    /**
     * Fixed id and label pairs that define which channels fetchChannels returns and in which
     * order.
     */
    private fun channelPlatforms(): List<Pair<String, String>> {
        return listOf(
            "telegram" to "Telegram",
            "discord" to "Discord",
            "slack" to "Slack",
            "whatsapp" to "WhatsApp",
            "matrix" to "Matrix",
            "feishu" to "Feishu",
            "wechat" to "WeChat",
            "wecom" to "WeCom",
        )
    }

    /**
     * Shared by install and delete: sends the request and parses the tool list from the reply.
     */
    private fun codingAgentMutation(
        auth: AuthState,
        id: String,
        method: String,
        suffix: String,
    ): List<HermesCodingAgentStatus> {
        val root = JSONObject(request(auth, "/api/coding-agents/${enc(id)}$suffix", method))
        val tools = root.optJSONArray("tools") ?: JSONArray()
        return (0 until tools.length()).mapNotNull { tools.optJSONObject(it)?.toHermesCodingAgentStatus() }
    }

    /**
     * Every field is optional; a tool with no id is still kept.
     */
    private fun JSONObject.toHermesCodingAgentStatus(): HermesCodingAgentStatus {
        return HermesCodingAgentStatus(
            id = optString("id"),
            name = optString("name"),
            provider = optString("provider"),
            command = optString("command"),
            packageName = optString("packageName", optString("package_name")),
            installed = optBoolean("installed", false),
            version = optString("version"),
            rawVersion = optString("rawVersion", optString("raw_version")),
            error = optString("error"),
        )
    }

    /**
     * Tool names, registered names and details each accept both spellings and default to empty.
     */
    private fun JSONObject.toHermesMcpServer(): HermesMcpServerInfo {
        val details = optJSONArray("tool_details") ?: optJSONArray("toolDetails") ?: JSONArray()
        val names = optJSONArray("tool_names") ?: optJSONArray("toolNames") ?: JSONArray()
        val registered = optJSONArray("tool_names_registered")
            ?: optJSONArray("toolNamesRegistered")
            ?: JSONArray()
        return HermesMcpServerInfo(
            name = optString("name"),
            transport = optString("transport"),
            connected = optBoolean("connected", false),
            tools = optInt("tools", 0),
            toolsRegistered = optInt("tools_registered", optInt("toolsRegistered", 0)),
            toolNames = names.stringList(),
            toolNamesRegistered = registered.stringList(),
            toolDetails = (0 until details.length()).mapNotNull { details.optJSONObject(it)?.toHermesMcpToolDetail() },
            error = optString("error"),
            rawConfig = (optJSONObject("raw_config") ?: optJSONObject("rawConfig")).toHermesMcpServerConfig(),
        )
    }

    /**
     * Null receiver yields empty command, args, URL and transport, with enabled true.
     */
    private fun JSONObject?.toHermesMcpServerConfig(): HermesMcpServerConfig {
        val raw = this
        val tools = raw?.optJSONObject("tools")
        return HermesMcpServerConfig(
            command = raw?.optString("command").orEmpty(),
            args = raw?.optJSONArray("args").stringList(),
            url = raw?.optString("url").orEmpty(),
            enabled = raw?.optBoolean("enabled", true) ?: true,
            transport = raw?.optString("transport").orEmpty(),
            includedTools = tools?.optJSONArray("include").stringList(),
            excludedTools = tools?.optJSONArray("exclude").stringList(),
        )
    }

    /**
     * Tools without a name are dropped.
     */
    private fun JSONObject.toHermesMcpToolDetail(): HermesMcpToolDetail? {
        val name = optString("name").ifBlank { return null }
        return HermesMcpToolDetail(name = name, description = optString("description"))
    }

    /**
     * ok defaults to false; tool names drop blank entries.
     */
    private fun JSONObject.toHermesMcpActionResult(): HermesMcpActionResult {
        val tools = optJSONArray("tools") ?: JSONArray()
        return HermesMcpActionResult(
            ok = optBoolean("ok", false),
            message = optString("message"),
            error = optString("error"),
            tools = tools.stringList(),
        )
    }

    /**
     * Null array yields an empty list; blank or null slots are dropped, so positions are not
     * preserved.
     */
    private fun JSONArray?.stringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { optString(it).ifBlank { null } }
    }

    /**
     * Strings pass through; objects give "name", else "key", else their JSON text; null slots and
     * blank results are dropped.
     */
    private fun JSONArray?.anyListText(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            val value = opt(index)
            when (value) {
                is String -> value
                is JSONObject -> value.optString("name").ifBlank { value.optString("key").ifBlank { value.toString() } }
                null -> ""
                else -> value.toString()
            }.ifBlank { null }
        }
    }

    /**
     * Keeps one value per slot, with non-numeric slots as 0.0, so positions stay aligned with the
     * array.
     */
    private fun JSONArray?.doubleList(): List<Double> {
        if (this == null) return emptyList()
        return (0 until length()).map { optDouble(it, 0.0) }
    }

    /**
     * Null object yields an empty map; values that are not numbers are read as 0.
     */
    private fun JSONObject?.intMap(): Map<String, Int> {
        if (this == null) return emptyMap()
        return buildMap {
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, optInt(key, 0))
            }
        }
    }

    /**
     * Same as intMap but with Long values, used for byte counts.
     */
    private fun JSONObject?.longMap(): Map<String, Long> {
        if (this == null) return emptyMap()
        return buildMap {
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, optLong(key, 0L))
            }
        }
    }

    /**
     * Maps the host system section; missing numbers default to 0 and load averages to an empty
     * list.
     */
    private fun JSONObject.toPerformanceSystem(): HermesPerformanceSystemSnapshot {
        return HermesPerformanceSystemSnapshot(
            platform = optString("platform"),
            arch = optString("arch"),
            uptimeSeconds = optDouble("uptimeSeconds", optDouble("uptime_seconds", 0.0)),
            cpuCount = optInt("cpuCount", optInt("cpu_count", 0)),
            cpuPercent = optDouble("cpuPercent", optDouble("cpu_percent", 0.0)),
            loadAverage = (optJSONArray("loadAverage") ?: optJSONArray("load_average")).doubleList(),
            totalMemoryBytes = optLong("totalMemoryBytes", optLong("total_memory_bytes", 0L)),
            usedMemoryBytes = optLong("usedMemoryBytes", optLong("used_memory_bytes", 0L)),
            memoryPercent = optDouble("memoryPercent", optDouble("memory_percent", 0.0)),
        )
    }

    /**
     * Null receiver yields null; role defaults to "process" and a blank profile to "default".
     */
    private fun JSONObject?.toPerformanceProcess(): HermesPerformanceProcessUsage? {
        val raw = this ?: return null
        return HermesPerformanceProcessUsage(
            pid = raw.optInt("pid", 0),
            role = raw.optString("role", "process"),
            profile = raw.optString("profile", "default").ifBlank { "default" },
            running = raw.optBoolean("running", false),
            cpuPercent = raw.optDouble("cpuPercent", raw.optDouble("cpu_percent", 0.0)),
            memoryRssBytes = raw.optLong("memoryRssBytes", raw.optLong("memory_rss_bytes", 0L)),
            command = raw.optString("command"),
            error = raw.optString("error"),
        )
    }

    /**
     * The resident memory size is taken from the "rss" key of the nested "memory" object, 0 when
     * absent.
     */
    private fun JSONObject.toPerformanceWeb(): HermesPerformanceWebSnapshot {
        val memory = optJSONObject("memory").longMap()
        return HermesPerformanceWebSnapshot(
            pid = optInt("pid", 0),
            uptimeSeconds = optDouble("uptimeSeconds", optDouble("uptime_seconds", 0.0)),
            rssMemoryBytes = memory["rss"] ?: 0L,
            cpuPercent = optDouble("cpuPercent", optDouble("cpu_percent", 0.0)),
        )
    }

    /**
     * Broker flags come from a nested "broker" object, which is empty when missing; non-object
     * worker slots are skipped.
     */
    private fun JSONObject.toPerformanceBridge(): HermesPerformanceBridgeSnapshot {
        val broker = optJSONObject("broker") ?: JSONObject()
        val workers = optJSONArray("workers") ?: JSONArray()
        return HermesPerformanceBridgeSnapshot(
            endpoint = optString("endpoint"),
            reachable = optBoolean("reachable", false),
            error = optString("error"),
            brokerRunning = broker.optBoolean("running", false),
            brokerReady = broker.optBoolean("ready", false),
            brokerProcess = broker.optJSONObject("process").toPerformanceProcess(),
            workers = (0 until workers.length()).mapNotNull { index ->
                val item = workers.optJSONObject(index) ?: return@mapNotNull null
                val process = item.toPerformanceProcess() ?: return@mapNotNull null
                HermesPerformanceWorkerUsage(
                    process = process,
                    endpoint = item.optString("endpoint"),
                    lastUsedAt = item.optDouble("lastUsedAt", item.optDouble("last_used_at", 0.0)),
                    sessionCount = item.optInt("sessionCount", item.optInt("session_count", 0)),
                    runningSessionCount = item.optInt(
                        "runningSessionCount",
                        item.optInt("running_session_count", 0),
                    ),
                )
            },
            totalWorkerMemoryRssBytes = optLong(
                "totalWorkerMemoryRssBytes",
                optLong("total_worker_memory_rss_bytes", 0L),
            ),
        )
    }

    /**
     * Per-profile counts accept either spelling and default to an empty map.
     */
    private fun JSONObject.toPerformanceSessions(): HermesPerformanceSessionsSnapshot {
        return HermesPerformanceSessionsSnapshot(
            active = optInt("active", 0),
            running = optInt("running", 0),
            byProfile = (optJSONObject("byProfile") ?: optJSONObject("by_profile")).intMap(),
        )
    }

    /**
     * Devices and pending requests share one row mapper; rows without an id are dropped.
     */
    private fun JSONObject.toDeviceDiscoveryState(): HermesDeviceDiscoveryState {
        val devices = optJSONArray("devices") ?: JSONArray()
        val requests = optJSONArray("requests") ?: JSONArray()
        return HermesDeviceDiscoveryState(
            scanning = optBoolean("scanning", false),
            lastScannedAt = optString("last_scanned_at", optString("lastScannedAt")),
            devices = (0 until devices.length()).mapNotNull { devices.optJSONObject(it)?.toHermesDeviceRow() },
            requests = (0 until requests.length()).mapNotNull { requests.optJSONObject(it)?.toHermesDeviceRow() },
        )
    }

    /**
     * Pairing statuses default to "none" and the endpoint kind to "custom"; a missing "os" object
     * gives empty OS fields.
     */
    private fun JSONObject.toHermesDeviceRow(): HermesDeviceRow? {
        val id = optString("id")
        if (id.isBlank()) return null
        val osJson = optJSONObject("os") ?: JSONObject()
        return HermesDeviceRow(
            id = id,
            deviceId = optString("device_id", optString("deviceId")),
            inboundStatus = optString("inbound_status", optString("inboundStatus", "none")),
            outboundStatus = optString("outbound_status", optString("outboundStatus", "none")),
            online = optBoolean("online", false),
            ip = optString("ip"),
            httpPort = optInt("http_port", optInt("httpPort", 0)),
            endpointKind = optString("endpoint_kind", optString("endpointKind", "custom")),
            url = optString("url"),
            computerName = optString("computer_name", optString("computerName")),
            os = HermesDeviceOS(
                type = osJson.optString("type"),
                platform = osJson.optString("platform"),
                release = osJson.optString("release"),
                arch = osJson.optString("arch"),
            ),
            agentVersion = optString("hermes_agent_version", optString("hermesAgentVersion")),
            webUiVersion = optString("hermes_web_ui_version", optString("hermesWebUiVersion")),
            responseMs = optInt("response_ms", optInt("responseMs", 0)),
            requestedAt = optDouble("requested_at", optDouble("requestedAt", 0.0)).normalizedTimestamp(),
            lastSeenAt = optDouble("last_seen_at", optDouble("lastSeenAt", 0.0)).normalizedTimestamp(),
            updatedAt = optDouble("updated_at", optDouble("updatedAt", 0.0)).normalizedTimestamp(),
        )
    }

    // Values above 1e10 are taken as milliseconds and converted to seconds.
    private fun Double.normalizedTimestamp(): Double {
        // Example: 1.7e12 is above the threshold and becomes 1.7e9, while 1.7e9 passes through
        // unchanged.
        return if (this > 10_000_000_000.0) this / 1000.0 else this
    }

    private fun JSONObject.toHermesKanbanTask(): HermesKanbanTask? {
        val id = optString("id", optString("task_id")).ifBlank { return null }
        return HermesKanbanTask(
            id = id,
            title = optString("title", "Untitled"),
            status = optString("status", "todo"),
            body = optString("body", optString("description")),
            assignee = optString("assignee"),
            priority = optString("priority"),
            raw = this,
        )
    }

    /**
     * Almost all fields accept both spellings and default to "", false or 0.
     */
    private fun JSONObject.toPreviewStatus(): HermesPreviewStatus {
        return HermesPreviewStatus(
            previewDir = optString("preview_dir", optString("previewDir")),
            exists = optBoolean("exists", false),
            hasPackage = optBoolean("has_package", optBoolean("hasPackage", false)),
            installed = optBoolean("installed", false),
            running = optBoolean("running", false),
            pid = optInt("pid", 0),
            currentTag = optString("current_tag", optString("currentTag")),
            frontendUrl = optString("frontend_url", optString("frontendUrl")),
            agentBridgeEndpoint = optString("agent_bridge_endpoint", optString("agentBridgeEndpoint")),
            logPath = optString("log_path", optString("logPath")),
            webuiHome = optString("webui_home", optString("webuiHome")),
            actionLogPath = optString("action_log_path", optString("actionLogPath")),
            devLogPath = optString("dev_log_path", optString("devLogPath")),
            activeAction = optString("active_action", optString("activeAction")),
            activeActionStartedAt = optString("active_action_started_at", optString("activeActionStartedAt")),
            lastAction = optString("last_action", optString("lastAction")),
            lastActionCompletedAt = optString("last_action_completed_at", optString("lastActionCompletedAt")),
            lastActionSuccess = if (has("last_action_success") || has("lastActionSuccess")) {
                optBoolean("last_action_success", optBoolean("lastActionSuccess", false))
            } else {
                null
            },
            lastActionMessage = optString("last_action_message", optString("lastActionMessage")),
            lastActionCode = optString("last_action_code", optString("lastActionCode")),
            actionLog = optString("action_log", optString("actionLog")),
            devLog = optString("dev_log", optString("devLog")),
            success = if (has("success")) optBoolean("success", false) else null,
            accepted = optBoolean("accepted", false),
            message = optString("message"),
            code = optString("code"),
        )
    }

    /**
     * A null receiver, such as a non-object value, gives default settings; otherwise provider
     * defaults to "auto".
     */
    private fun JSONObject?.toAuxiliarySettings(): HermesAuxiliarySettings {
        return if (this == null) {
            HermesAuxiliarySettings()
        } else {
            HermesAuxiliarySettings(
                provider = optString("provider", "auto"),
                model = optString("model"),
                timeout = optInt("timeout", 0),
                downloadTimeout = optInt("download_timeout", optInt("downloadTimeout", 0)),
                extraBody = optJSONObject("extra_body"),
            )
        }
    }

    /**
     * Object schedules use "expr", then "run_at", then "display", then the fallback; any other
     * value uses its cleaned text or the fallback.
     */
    private fun scheduleText(raw: Any?, fallback: String): String {
        return when (raw) {
            is JSONObject -> {
                val expr = cleanString(raw.opt("expr"))
                    .ifBlank { cleanString(raw.opt("run_at")) }
                expr.ifBlank { cleanString(raw.opt("display")) }.ifBlank { fallback }
            }
            else -> cleanString(raw).ifBlank { fallback }
        }
    }

    /**
     * Flattens message content into display text, joining the text of several parts with newlines.
     */
    private fun contentText(raw: Any?): String {
        return when (raw) {
            is String -> raw.takeIf { it != "null" }.orEmpty()
            is JSONArray -> (0 until raw.length()).mapNotNull { index ->
                when (val part = raw.opt(index)) {
                    is JSONObject -> when (part.optString("type")) {
                        "text" -> part.optString("text")
                        "image" -> "[图片] ${part.optString("name", part.optString("path"))}"
                        "file" -> "[文件] ${part.optString("name", part.optString("path"))}"
                        else -> null
                    }
                    null -> null
                    else -> part.toString()
                }
            }.filter { it.isNotBlank() }.joinToString("\n")
            is JSONObject -> cleanString(raw.opt("text")).ifBlank { raw.toString() }
            null -> ""
            // JSONObject.NULL is a separate branch because it is a non-null object that would
            // otherwise print as "null".
            JSONObject.NULL -> ""
            else -> cleanString(raw)
        }
    }

    /**
     * Null, JSONObject.NULL and the text "null" in any case become ""; other values are trimmed.
     */
    private fun cleanString(raw: Any?): String {
        if (raw == null || raw == JSONObject.NULL) return ""
        return raw.toString().trim().let { if (it.equals("null", ignoreCase = true)) "" else it }
    }

    /**
     * Form encoding suitable for query values: a space becomes "+".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * For path segments: a literal "+" is already encoded as %2B by URLEncoder, so the replace
     * turns only spaces into %20, for example "a b+c" becomes "a%20b%2Bc".
     */
    private fun pathEnc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    companion object {
        // Key used to de-duplicate models: "p1" and "m1" give "p1::m1", and a blank provider gives
        // just "m1".
        fun compositeId(provider: String, modelId: String): String {
            return if (provider.isBlank()) modelId else "$provider::$modelId"
        }

        // One specific agent id selects "anthropic_messages"; every other id gets
        // "codex_responses". This is the default apiMode of prepareCodingAgentLaunch.
        fun defaultCodingAgentApiMode(id: String): String {
            return if (id == "claude-code") "anthropic_messages" else "codex_responses"
        }
    }
}
