// Stand-in plugins path: GET /api/hermes/plugins. Each plugin of data/plugins.json gets its effective
// status from its config status and the environment it needs (a missing variable makes it inactive
// and raises a warning); the metadata is this machine's (agent root under HOME, python3 on PATH, cwd).
const os = require('os');
const path = require('path');

module.exports = (app) => {
  const seed = app.seed('plugins');
  const root = () => process.env.HERMES_AGENT_ROOT || path.join(os.homedir(), '.hermes', 'hermes-agent');
  const envName = (item) => (typeof item === 'string' ? item : item.name);

  app.route('GET', '/api/hermes/plugins', () => {
    const warnings = [];
    const plugins = seed.plugins.map((plugin) => {
      const missing = plugin.requires_env.map(envName).filter((name) => !process.env[name]);
      let effective = { auto: 'auto-active', provider: 'provider-managed' }[plugin.config_status] || 'enabled';
      if (plugin.config_status === 'disabled') effective = 'disabled';
      else if (missing.length) {
        effective = 'inactive';
        warnings.push(`插件 ${plugin.name || plugin.key} 缺少环境变量：${missing.join(', ')}`);
      }
      const { dir, ...rest } = plugin;
      return { ...rest, effective_status: effective, path: path.join(root(), 'plugins', dir) };
    });
    return {
      plugins,
      warnings,
      metadata: {
        hermes_agent_root: root(),
        python_executable: app.findCommand('python3') || app.findCommand('python'),
        cwd: process.cwd(),
        project_plugins_enabled: seed.project_plugins_enabled,
      },
    };
  });
};
