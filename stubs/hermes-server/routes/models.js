// Stand-in model paths: the providers and their models (with the custom ones added), the model cache
// refresh, fetching a provider's models from its base URL, context limits, auxiliary models, and an
// OpenAI-style /v1/models listing of the stand-in's own "local" provider.
module.exports = (app) => {
  const seed = app.seed('models');
  // "{port}" in a base URL stands for the stand-in's own port, so the local provider points here.
  app.state.providers = seed.providers.map((group) => ({ ...group, base_url: group.base_url.replace('{port}', app.port) }));
  app.state.customModels = {};
  app.state.modelContexts = seed.model_contexts.map((item, index) => ({ id: index + 1, ...item }));
  const auxiliarySeed = app.seed('auxiliary');
  app.state.auxiliary = auxiliarySeed.auxiliary;

  /** Each provider with its own models followed by its custom ones (its key is not shown). */
  app.providerGroups = () => app.state.providers.map(({ api_key, ...group }) => ({
    ...group,
    models: group.models.concat(app.state.customModels[group.provider] || []),
  }));

  const findProvider = (provider) => app.state.providers.find((group) => group.provider === provider);

  /** GET <baseUrl>/models with the key as Bearer; the model ids of an OpenAI-style answer. */
  async function listModels(baseUrl, apiKey) {
    let answer;
    try {
      answer = await fetch(baseUrl.replace(/\/+$/, '') + '/models', {
        headers: apiKey ? { Authorization: `Bearer ${apiKey}` } : {},
        signal: AbortSignal.timeout(10000),
      });
    } catch (error) {
      app.fail(400, `无法连接 ${baseUrl}：${error.cause ? error.cause.message : error.message}`);
    }
    const text = await answer.text();
    let body = null;
    try { body = JSON.parse(text); } catch (error) { /* not JSON: reported below */ }
    if (!answer.ok) {
      const detail = body && (body.error && (body.error.message || body.error)) || text.slice(0, 120);
      app.fail(400, `提供商返回 HTTP ${answer.status}：${detail}`);
    }
    const list = body && (Array.isArray(body.data) ? body.data : body.models);
    if (!Array.isArray(list)) app.fail(502, '提供商的模型列表不是 OpenAI 格式');
    return list.map((item) => (typeof item === 'string' ? item : item && item.id)).filter(Boolean);
  }

  app.route('GET', '/api/hermes/available-models', () => ({
    providers: app.providerGroups(),
    default: app.state.config.model.default,
    default_provider: app.state.config.model.provider,
  }));

  // Providers that keep a key are listed again from their base URL; the others keep their list.
  app.route('POST', '/api/hermes/provider-models/cache/refresh', async () => {
    const refreshed = [];
    const failed = [];
    for (const group of app.state.providers.filter((item) => item.api_key)) {
      try {
        group.models = await listModels(group.base_url, group.api_key);
        refreshed.push({ provider: group.provider, models: group.models.length });
      } catch (error) {
        failed.push({ provider: group.provider, error: error.message });
      }
    }
    app.log('INFO', 'models', `model cache refreshed: ${refreshed.length} ok, ${failed.length} failed`);
    return { ok: failed.length === 0, refreshed, failed };
  });

  app.route('POST', '/api/hermes/provider-models', async (req) => {
    const { provider, base_url: baseUrl, api_key: apiKey } = req.body || {};
    if (!baseUrl || !/^https?:\/\//.test(baseUrl)) app.fail(400, 'base_url 必须以 http:// 或 https:// 开头');
    const models = await listModels(baseUrl, apiKey);
    app.log('INFO', 'models', `fetched ${models.length} models of ${provider || baseUrl}`);
    return { provider, models };
  });

  app.route('PUT', '/api/hermes/custom-model', (req) => {
    const provider = String((req.body || {}).provider || '').trim();
    const model = String((req.body || {}).model || '').trim();
    const group = findProvider(provider);
    if (!group) app.fail(400, `没有提供商 ${provider}`);
    if (!model) app.fail(400, '模型不能为空');
    const custom = app.state.customModels[provider] || (app.state.customModels[provider] = []);
    if (group.models.includes(model) || custom.includes(model)) app.fail(409, `${provider} 已有模型 ${model}`);
    custom.push(model);
    return { ok: true, provider, model };
  });

  app.route('DELETE', '/api/hermes/custom-model', (req) => {
    const { provider, model } = req.query;
    const custom = app.state.customModels[provider] || [];
    if (!custom.includes(model)) app.fail(400, `${model} 不是 ${provider} 的自定义模型`);
    app.state.customModels[provider] = custom.filter((item) => item !== model);
    return { ok: true, provider, model };
  });

  app.route('GET', '/api/hermes/model-context', (req) => {
    const { provider, model } = req.query;
    const found = app.state.modelContexts.find((item) => item.provider === provider && item.model === model);
    if (!found) app.fail(404, `${provider}/${model} 没有保存上下文长度`);
    return { data: found };
  });

  app.route('PUT', '/api/hermes/model-context/:provider/:model', (req) => {
    const { provider, model } = req.params;
    const limit = (req.body || {}).context_limit;
    if (!Number.isInteger(limit) || limit <= 0) app.fail(400, 'context_limit 必须是正整数');
    let found = app.state.modelContexts.find((item) => item.provider === provider && item.model === model);
    if (!found) {
      found = { id: app.state.modelContexts.reduce((max, item) => Math.max(max, item.id), 0) + 1, provider, model };
      app.state.modelContexts.push(found);
    }
    found.context_limit = limit;
    return { data: found };
  });

  app.route('GET', '/api/hermes/config/auxiliary-models', () => ({
    tasks: auxiliarySeed.tasks,
    auxiliary: app.state.auxiliary,
  }));

  // The whole map is replaced; each task's entry must be an object, its extra_body one too.
  app.route('PUT', '/api/hermes/config/auxiliary-models', (req) => {
    const auxiliary = (req.body || {}).auxiliary;
    if (!auxiliary || typeof auxiliary !== 'object' || Array.isArray(auxiliary)) app.fail(400, 'auxiliary 必须是对象');
    const keys = auxiliarySeed.tasks.map((task) => task.key);
    for (const [key, value] of Object.entries(auxiliary)) {
      if (!keys.includes(key)) app.fail(400, `没有辅助任务 ${key}`);
      if (!value || typeof value !== 'object') app.fail(400, `${key} 的设置必须是对象`);
      if (value.extra_body !== undefined && (typeof value.extra_body !== 'object' || Array.isArray(value.extra_body))) {
        app.fail(400, `${key} 的 extra_body 必须是 JSON 对象`);
      }
    }
    app.state.auxiliary = auxiliary;
    app.log('INFO', 'config', `auxiliary models saved: ${Object.keys(auxiliary).join(', ')}`);
    return { ok: true, auxiliary };
  });

  // The local provider's own OpenAI-style listing, wanting the key from the seed.
  app.route('GET', '/v1/models', (req) => {
    const key = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
    if (key !== seed.v1.api_key) app.fail(401, 'Incorrect API key provided');
    return { object: 'list', data: seed.v1.models.map((id) => ({ id, object: 'model', owned_by: 'local' })) };
  }, { public: true });
};
