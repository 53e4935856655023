// Stand-in MCP paths: the configured servers (data/mcp.json) with their status, tools, a test and a
// reload. A stdio server "connects" when its command exists on this machine, an http one when its URL
// parses; a connected server offers the tools listed in its config, filtered by include/exclude.
const fs = require('fs');
const path = require('path');

module.exports = (app) => {
  const servers = app.seed('mcp').servers;
  const status = new Map();

  /** The full path of a command found on PATH (or given as a path), or '' when there is none. */
  app.findCommand = (command) => {
    const candidates = command.includes('/') ? [command] : (process.env.PATH || '').split(path.delimiter).map((dir) => path.join(dir, command));
    return candidates.find((file) => {
      try {
        fs.accessSync(file, fs.constants.X_OK);
        return fs.statSync(file).isFile();
      } catch (error) {
        return false;
      }
    }) || '';
  };

  /** Checks what the config names: the command on this machine, or the URL. */
  const check = (server) => {
    if (server.url) {
      try {
        const url = new URL(server.url);
        if (url.protocol !== 'http:' && url.protocol !== 'https:') return { error: `不支持的地址协议 ${url.protocol}` };
        return { where: url.host };
      } catch (error) {
        return { error: `URL 无效：${server.url}` };
      }
    }
    const found = app.findCommand(server.command || '');
    return found ? { where: found } : { error: `找不到命令 ${server.command || '（空）'}` };
  };

  const registered = (server) => {
    const { include = [], exclude = [] } = server.tools || {};
    return server.offers.filter((tool) => (include.length ? include.includes(tool.name) : !exclude.includes(tool.name)));
  };

  const load = (server) => {
    const result = server.enabled ? check(server) : { error: '' };
    status.set(server.name, { connected: server.enabled && !result.error, error: result.error || '', loadedAt: Date.now() });
    app.log(result.error ? 'WARNING' : 'INFO', 'mcp', `${server.name} ${server.enabled ? (result.error || 'connected') : 'disabled'}`);
    return status.get(server.name);
  };
  servers.forEach(load);

  const find = (name) => servers.find((server) => server.name === name) || app.fail(404, `没有 MCP 服务 ${name}`);

  const info = (server) => {
    const state = status.get(server.name);
    const tools = state.connected ? registered(server) : [];
    return {
      name: server.name,
      transport: server.transport,
      connected: state.connected,
      tools: state.connected ? server.offers.length : 0,
      tools_registered: tools.length,
      tool_names: state.connected ? server.offers.map((tool) => tool.name) : [],
      tool_names_registered: tools.map((tool) => tool.name),
      tool_details: tools,
      error: state.error,
      raw_config: {
        command: server.command || '',
        args: server.args || [],
        url: server.url || '',
        enabled: server.enabled,
        transport: server.transport,
        tools: server.tools || {},
      },
    };
  };

  app.route('GET', '/api/hermes/mcp/servers', () => {
    const list = servers.map(info);
    return { ok: true, servers: list, total_tools: list.reduce((sum, server) => sum + server.tools_registered, 0) };
  });

  app.route('GET', '/api/hermes/mcp/tools', (req) => {
    const chosen = req.query.server ? [find(req.query.server)] : servers;
    return { results: chosen.map((server) => ({ server: server.name, tools: info(server).tool_details })) };
  });

  app.route('POST', '/api/hermes/mcp/reload', (req) => {
    if (req.query.server) {
      const server = find(req.query.server);
      const state = load(server);
      if (!server.enabled) return { ok: false, error: `${server.name} 已停用，未重载` };
      if (!state.connected) return { ok: false, error: `${server.name} 重载后仍未连接：${state.error}` };
      return { ok: true, message: `已重载 ${server.name}，注册 ${registered(server).length} 个工具` };
    }
    const states = servers.map(load);
    return { ok: true, message: `已重新加载 ${servers.length} 个 MCP 服务，${states.filter((state) => state.connected).length} 个已连接` };
  });

  app.route('POST', '/api/hermes/mcp/servers/:name/test', (req) => {
    const server = find(req.params.name);
    const result = check(server);
    if (result.error) return { ok: false, error: result.error };
    return { ok: true, message: `${server.name} 可用：${result.where}`, tools: server.offers.map((tool) => tool.name) };
  });
};
