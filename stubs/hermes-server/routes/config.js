// Stand-in config paths: the whole config, one section saved, channel credentials, the default model.
module.exports = (app) => {
  app.state.config = app.seed('config');
  const config = app.state.config;

  app.route('GET', '/api/hermes/config', () => config);

  app.route('PUT', '/api/hermes/config', (req) => {
    const { section, values } = req.body || {};
    if (!section || typeof values !== 'object' || values === null) app.fail(400, 'section 和 values 不能为空');
    config[section] = Object.assign({}, config[section], values);
    app.log('INFO', 'config', `section ${section} saved`);
    return { ok: true, section, values: config[section] };
  });

  app.route('PUT', '/api/hermes/config/credentials', (req) => {
    const { platform, values } = req.body || {};
    if (!platform || typeof values !== 'object' || values === null) app.fail(400, 'platform 和 values 不能为空');
    const current = config.platforms[platform] || {};
    const extra = Object.assign({}, current.extra, values.extra);
    config.platforms[platform] = Object.assign({}, current, values, Object.keys(extra).length ? { extra } : {});
    app.log('INFO', 'config', `credentials of ${platform} saved`);
    return { ok: true };
  });

  app.route('PUT', '/api/hermes/config/model', (req) => {
    const { provider } = req.body || {};
    const model = (req.body || {}).default;
    if (!model) app.fail(400, '模型不能为空');
    config.model = { default: model, provider: provider || '' };
    app.log('INFO', 'config', `default model ${provider || ''}/${model}`);
    return { ok: true, model: config.model };
  });
};
