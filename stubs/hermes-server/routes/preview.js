// Stand-in preview-update paths: status, tags and the actions, which move a state machine:
// prepare (needs a known tag; not while running) -> install (needs a prepared package) -> start
// (needs installed; a tag, if sent, must be the prepared one) -> stop (needs running). A refused
// action answers 400/409 with its reason and is recorded as the last action. The action and dev
// logs are files the stand-in writes itself. No process is really started, so pid stays 0.
const fs = require('fs');
const path = require('path');

module.exports = (app) => {
  const seed = app.seed('preview');
  const actionLogPath = path.join(app.logDir, 'preview-action.log');
  const devLogPath = path.join(app.logDir, 'preview-dev.log');
  const state = {
    exists: false, has_package: false, installed: false, running: false, current_tag: '',
    last_action: '', last_action_completed_at: '', last_action_success: null, last_action_message: '', last_action_code: '',
  };
  const tail = (file) => (fs.existsSync(file) ? fs.readFileSync(file, 'utf8').split('\n').slice(-40).join('\n') : '');

  const status = (extra = {}) => {
    const body = {
      preview_dir: seed.preview_dir,
      ...state,
      pid: 0,
      frontend_url: state.running ? seed.frontend_url : '',
      agent_bridge_endpoint: `http://127.0.0.1:${app.port}/chat-run`,
      log_path: actionLogPath,
      webui_home: seed.webui_home,
      action_log_path: actionLogPath,
      dev_log_path: devLogPath,
      active_action: '',
      active_action_started_at: '',
      action_log: tail(actionLogPath),
      dev_log: tail(devLogPath),
      ...extra,
    };
    if (body.last_action_success === null) delete body.last_action_success;
    return body;
  };

  const finish = (action, success, code, message) => {
    Object.assign(state, {
      last_action: action, last_action_completed_at: new Date().toISOString(),
      last_action_success: success, last_action_message: message, last_action_code: code,
    });
    app.log(success ? 'INFO' : 'WARNING', 'preview', `${action}: ${message}`, 'preview-action.log');
  };
  const refuse = (action, status, code, message) => {
    finish(action, false, code, message);
    app.fail(status, message);
  };

  const actions = {
    prepare(tag) {
      if (!tag) refuse('prepare', 400, 'tag_required', '准备预览需要选择一个版本标签');
      const known = seed.tags.find((item) => item.name === tag);
      if (!known) refuse('prepare', 404, 'unknown_tag', `没有版本标签 ${tag}`);
      if (state.running) refuse('prepare', 409, 'running', '预览正在运行，请先停止');
      Object.assign(state, { exists: true, has_package: true, installed: false, current_tag: tag });
      return `已准备 ${tag}（${known.sha}）`;
    },
    install() {
      if (!state.has_package) refuse('install', 409, 'not_prepared', '请先准备一个预览版本');
      if (state.running) refuse('install', 409, 'running', '预览正在运行，请先停止');
      state.installed = true;
      return `已安装 ${state.current_tag} 的依赖`;
    },
    start(tag) {
      if (!state.installed) refuse('start', 409, 'not_installed', '请先安装预览依赖');
      if (state.running) refuse('start', 409, 'running', '预览已在运行');
      if (tag && tag !== state.current_tag) refuse('start', 409, 'tag_mismatch', `已准备的是 ${state.current_tag}，请先准备 ${tag}`);
      state.running = true;
      app.log('INFO', 'preview', `dev server ${state.current_tag} at ${seed.frontend_url}`, 'preview-dev.log');
      return `已启动 ${state.current_tag}`;
    },
    stop() {
      if (!state.running) refuse('stop', 409, 'not_running', '预览没有在运行');
      state.running = false;
      app.log('INFO', 'preview', `dev server ${state.current_tag} stopped`, 'preview-dev.log');
      return `已停止 ${state.current_tag}`;
    },
  };

  app.route('GET', '/api/hermes/update/preview', () => status());

  app.route('GET', '/api/hermes/update/preview/tags', () => ({ tags: seed.tags }));

  app.route('POST', '/api/hermes/update/preview/:action', (req) => {
    const run = actions[req.params.action];
    if (!Object.prototype.hasOwnProperty.call(actions, req.params.action)) app.fail(404, `没有预览操作 ${req.params.action}`);
    const message = run(String((req.body || {}).tag || '').trim());
    finish(req.params.action, true, 'ok', message);
    return status({ success: true, accepted: true, message, code: 'ok' });
  });
};
