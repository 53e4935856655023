// Stand-in coding-agent paths: the agents with their install state, install, remove, and a launch
// (prepare or native) that computes the command, shell command and workspace from the body. The
// stand-in opens no terminal window: a native launch answers native_terminal false.
const fs = require('fs');
const os = require('os');
const path = require('path');

module.exports = (app) => {
  const tools = app.seed('agents').tools;
  const rootDir = fs.mkdtempSync(path.join(os.tmpdir(), 'hermes-agents-'));

  const view = (tool) => ({
    id: tool.id,
    name: tool.name,
    provider: tool.provider,
    command: tool.command,
    package_name: tool.package_name,
    installed: tool.installed,
    version: tool.version,
    raw_version: tool.installed ? `${tool.command} ${tool.version}` : '',
    error: '',
  });
  const list = () => ({ tools: tools.map(view) });
  const find = (id) => tools.find((tool) => tool.id === id) || app.fail(404, `没有编程智能体 ${id}`);
  const quote = (value) => `'${String(value).replace(/'/g, `'\\''`)}'`;

  app.route('GET', '/api/coding-agents', list);

  app.route('POST', '/api/coding-agents/:id/install', (req) => {
    const tool = find(req.params.id);
    if (tool.installed) app.fail(409, `${tool.name} 已安装（${tool.version}）`);
    tool.installed = true;
    tool.version = tool.latest;
    app.log('INFO', 'coding-agents', `installed ${tool.package_name}@${tool.version}`);
    return list();
  });

  app.route('DELETE', '/api/coding-agents/:id', (req) => {
    const tool = find(req.params.id);
    if (!tool.installed) app.fail(409, `${tool.name} 未安装`);
    tool.installed = false;
    tool.version = '';
    app.log('INFO', 'coding-agents', `removed ${tool.package_name}`);
    return list();
  });

  const launch = (req, native) => {
    const tool = find(req.params.id);
    if (!tool.installed) app.fail(409, `${tool.name} 未安装，请先安装`);
    const body = req.body || {};
    const profile = String(body.profile || req.profile || 'default');
    const scoped = body.mode === 'scoped';
    if (scoped && (!body.provider || !body.model)) app.fail(400, '指定模型启动需要提供商和模型');
    // A global launch runs on the server's default model.
    const model = scoped ? body.model : app.state.config.model.default;
    const provider = scoped ? body.provider : app.state.config.model.provider;
    const workspace = path.join(rootDir, profile, tool.id);
    fs.mkdirSync(workspace, { recursive: true });
    const env = [`HERMES_PROFILE=${quote(profile)}`];
    if (scoped) {
      env.push(`HERMES_PROVIDER=${quote(provider)}`, `HERMES_API_MODE=${quote(body.apiMode || '')}`);
      if (body.baseUrl) env.push(`HERMES_BASE_URL=${quote(body.baseUrl)}`);
    }
    const command = scoped ? `${tool.command} --model ${quote(model)}` : tool.command;
    app.log('INFO', 'coding-agents', `launch ${native ? 'native' : 'prepare'} ${tool.id} ${body.mode} ${provider}/${model}`);
    return {
      agent_id: tool.id,
      mode: scoped ? 'scoped' : 'global',
      profile,
      provider,
      model,
      root_dir: rootDir,
      workspace_dir: workspace,
      command,
      shell_command: `cd ${quote(workspace)} && ${env.join(' ')} ${command}`,
      native_terminal: false,
      terminal: native ? (process.env.TERMINAL || '') : '',
    };
  };

  app.route('POST', '/api/coding-agents/:id/launch/prepare', (req) => launch(req, false));
  app.route('POST', '/api/coding-agents/:id/launch/native', (req) => launch(req, true));
};
