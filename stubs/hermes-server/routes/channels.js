// Stand-in channel paths: which messaging platforms are enabled (data/channels.json), read and set.
// Their behaviour and credentials are config sections, served by routes/config.js.
module.exports = (app) => {
  const enabled = app.seed('channels');
  app.state.channels = enabled;

  app.route('GET', '/api/hermes/channels', () =>
    Object.fromEntries(Object.entries(enabled).map(([platform, on]) => [platform, { enabled: on }])));

  app.route('PUT', '/api/hermes/channels/:platform', (req) => {
    const { platform } = req.params;
    if (!(platform in enabled)) app.fail(404, `没有渠道 ${platform}`);
    if (typeof (req.body || {}).enabled !== 'boolean') app.fail(400, 'enabled 必须是 true 或 false');
    enabled[platform] = req.body.enabled;
    app.log('INFO', 'channels', `${platform} ${enabled[platform] ? 'enabled' : 'disabled'}`);
    return { ok: true, platform, enabled: enabled[platform] };
  });
};
