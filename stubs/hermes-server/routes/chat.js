// Stand-in chat: the conversations (list, messages, rename, delete) and the /chat-run socket.io namespace
// that streams a reply derived from the input. Rule: an input starting with "!" asks approval before it
// "runs"; an input ending with "?" (or "？") asks a clarify question, answered by the next run's input.
module.exports = (app) => {
  const now = () => Math.floor(Date.now() / 1000);
  const seed = app.seed('chat');
  app.state.conversations = app.state.conversations || [];
  const conversations = app.state.conversations;
  let nextId = 1;
  const newId = (prefix) => `${prefix}-${Date.now().toString(36)}-${nextId++}`;
  for (const item of seed.conversations) {
    const at = now() - item.minutes_ago * 60;
    conversations.push({
      id: item.id,
      title: item.title,
      profile: item.profile,
      source: item.source,
      model: item.model,
      provider: item.provider,
      started_at: Math.min(at, ...item.messages.map((m) => now() - m.minutes_ago * 60)),
      last_active: at,
      running: false,
      messages: item.messages.map((m) => ({ id: newId('msg'), role: m.role, content: m.content, timestamp: now() - m.minutes_ago * 60 })),
    });
  }

  // Live runs by session id: { timer, reply, sent, approval, model, provider, input }.
  const active = new Map();
  // Clarify questions waiting for the next run's input, by session id.
  const clarifies = new Map();

  const find = (id) => conversations.find((c) => c.id === id);
  const room = (id) => `session:${id}`;
  /** CJK characters count one token each, other words and signs one per run. */
  const tokens = (text) => (String(text).match(/[\u3400-\u9fff]|[A-Za-z0-9]+|[^\sA-Za-z0-9\u3400-\u9fff]/g) || []).length;

  const summary = (c) => {
    const firstUser = c.messages.find((m) => m.role === 'user');
    return {
      id: c.id,
      title: c.title,
      preview: firstUser ? firstUser.content.slice(0, 80) : '',
      model: c.model,
      provider: c.provider,
      source: c.source,
      profile: c.profile,
      started_at: c.started_at,
      last_active: c.last_active,
      message_count: c.messages.length,
      running: c.running,
    };
  };

  app.route('GET', '/api/hermes/sessions/conversations', (req) => {
    const { humanOnly, source, profile } = req.query;
    const limit = Math.max(1, Number(req.query.limit) || 40);
    const list = conversations
      .filter((c) => !profile || c.profile === profile)
      .filter((c) => !source || c.source === source)
      .filter((c) => humanOnly !== 'true' || c.messages.some((m) => m.role === 'user'))
      .sort((a, b) => b.last_active - a.last_active);
    return { sessions: list.slice(0, limit).map(summary), total: list.length };
  });

  app.route('GET', '/api/hermes/sessions/conversations/:id/messages/paginated', (req) => {
    const c = find(req.params.id) || app.fail(404, `没有会话 ${req.params.id}`);
    const offset = Math.max(0, Number(req.query.offset) || 0);
    const limit = Math.max(1, Number(req.query.limit) || 160);
    return {
      session_id: c.id,
      messages: c.messages.slice(offset, offset + limit).map((m) => ({ ...m, session_id: c.id })),
      total: c.messages.length,
      offset,
      limit,
    };
  });

  app.route('POST', '/api/hermes/sessions/:id/rename', (req) => {
    const c = find(req.params.id) || app.fail(404, `没有会话 ${req.params.id}`);
    const title = String((req.body || {}).title || '').trim();
    if (!title) app.fail(400, '标题不能为空');
    c.title = title;
    app.log('INFO', 'chat', `session ${c.id} renamed`);
    return { ok: true, id: c.id, title };
  });

  app.route('DELETE', '/api/hermes/sessions/:id', (req) => {
    const id = req.params.id;
    const index = conversations.findIndex((c) => c.id === id);
    const history = Array.isArray(app.state.history) ? app.state.history : [];
    const historyIndex = history.findIndex((h) => h.id === id);
    if (index < 0 && historyIndex < 0) app.fail(404, `没有会话 ${id}`);
    if (index >= 0) {
      const run = active.get(id);
      if (run) clearTimeout(run.timer);
      active.delete(id);
      clarifies.delete(id);
      conversations.splice(index, 1);
    }
    if (historyIndex >= 0) history.splice(historyIndex, 1);
    app.log('INFO', 'chat', `session ${id} deleted`);
    return { ok: true, id };
  });

  const nsp = app.namespace('/chat-run');
  const emit = (id, event, body) => nsp.to(room(id)).emit(event, { session_id: id, ...body });

  /** Stores the reply (whatever part of it was sent), records the run and frees the session. */
  function finish(c, run, event, body) {
    active.delete(c.id);
    c.running = false;
    c.last_active = now();
    if (run.sent) c.messages.push({ id: run.messageId, role: 'assistant', content: run.sent, timestamp: now() });
    app.state.runs = app.state.runs || [];
    app.state.runs.push({
      at: Date.now(),
      session_id: c.id,
      profile: c.profile,
      model: run.model,
      provider: run.provider,
      input_tokens: tokens(run.input),
      output_tokens: tokens(run.sent),
    });
    app.log('INFO', 'chat', `run of ${c.id} ${event}`);
    emit(c.id, event, { message_id: run.messageId, ...body });
  }

  /** Streams run.reply in chunks of four characters, then calls done. */
  function stream(c, run, done) {
    const chars = [...run.reply];
    const step = () => {
      if (active.get(c.id) !== run) return;
      if (run.position >= chars.length) return done();
      const delta = chars.slice(run.position, run.position + 4).join('');
      run.position += 4;
      run.sent += delta;
      emit(c.id, 'message.delta', { message_id: run.messageId, delta });
      run.timer = setTimeout(step, 40);
    };
    run.timer = setTimeout(step, 40);
  }

  const describe = (text) => `共 ${[...text].length} 个字符、${tokens(text)} 个词元`;

  nsp.on('connection', (socket) => {
    const profileOf = (body) => (body && body.profile) || socket.handshake.query.profile || 'default';
    const enter = (id) => {
      for (const name of socket.rooms) if (name.startsWith('session:') && name !== room(id)) socket.leave(name);
      socket.join(room(id));
    };

    socket.on('resume', (body) => {
      const id = String((body || {}).session_id || '');
      if (!id) return;
      enter(id);
      const run = active.get(id);
      if (run) {
        socket.emit('run.started', { session_id: id, message_id: run.messageId, resumed: true });
        if (run.approval) socket.emit('approval.requested', { session_id: id, ...run.approval });
      }
    });

    socket.on('run', (body) => {
      const id = String((body || {}).session_id || '');
      const input = String((body || {}).input || '').trim();
      if (!id) return socket.emit('run.failed', { session_id: '', error: '缺少会话 ID' });
      enter(id);
      if (!input) return emit(id, 'run.failed', { error: '输入不能为空' });
      if (active.has(id)) return emit(id, 'run.failed', { error: '这个会话还有一轮在运行' });
      let c = find(id);
      if (!c) {
        c = {
          id,
          title: '',
          profile: profileOf(body),
          source: body.source || 'cli',
          model: '',
          provider: '',
          started_at: now(),
          last_active: now(),
          running: false,
          messages: [],
        };
        conversations.push(c);
      }
      const model = body.model || app.state.config.model.default;
      const provider = body.model ? body.provider || '' : app.state.config.model.provider;
      c.model = model;
      c.provider = provider;
      c.running = true;
      c.last_active = now();
      c.messages.push({ id: newId('msg'), role: 'user', content: input, timestamp: now() });
      const run = { input, model, provider, messageId: newId('msg'), sent: '', position: 0, reply: '', approval: null, timer: null };
      active.set(id, run);
      emit(id, 'run.started', { message_id: run.messageId, model, provider });
      if (!c.title) {
        c.title = input.slice(0, 24);
        emit(id, 'session.title.updated', { title: c.title });
      }

      const clarify = clarifies.get(id);
      if (clarify) {
        clarifies.delete(id);
        emit(id, 'clarify.resolved', { clarify_id: clarify.clarify_id, answer: input });
        run.reply = `关于「${clarify.about}」，按你的回答「${input}」：${describe(clarify.about)}，由 ${model} 作答。`;
        return stream(c, run, () => finish(c, run, 'run.completed'));
      }
      if (input.startsWith('!')) {
        const command = input.slice(1).trim();
        run.approval = {
          approval_id: newId('approval'),
          command,
          description: `执行命令「${command}」需要批准`,
          choices: ['once', 'session', 'always', 'deny'],
        };
        return emit(id, 'approval.requested', run.approval);
      }
      if (/[?？]$/.test(input)) {
        const about = input.replace(/[?？]+$/, '');
        const item = { clarify_id: newId('clarify'), about, question: `你问的「${about}」想要哪种回答？`, choices: ['简短回答', '详细回答'] };
        run.reply = item.question;
        // The run ends with the question; the request follows, and the next run's input answers it.
        return stream(c, run, () => {
          finish(c, run, 'run.completed');
          clarifies.set(id, item);
          emit(id, 'clarify.requested', { clarify_id: item.clarify_id, question: item.question, choices: item.choices });
        });
      }
      run.reply = `你说的是「${input}」，${describe(input)}，由 ${model} 作答。`;
      stream(c, run, () => finish(c, run, 'run.completed'));
    });

    socket.on('approval.respond', (body) => {
      const id = String((body || {}).session_id || '');
      const run = active.get(id);
      const c = find(id);
      if (!run || !c || !run.approval || run.approval.approval_id !== (body || {}).approval_id) return;
      const choice = String(body.choice || 'deny');
      const command = run.approval.command;
      run.approval = null;
      emit(id, 'approval.resolved', { approval_id: body.approval_id, choice });
      if (choice === 'deny') {
        run.reply = `已拒绝，没有执行「${command}」。`;
        return stream(c, run, () => finish(c, run, 'run.completed'));
      }
      run.reply = `已批准（${choice}）并执行「${command}」：${describe(command)}。`;
      stream(c, run, () => finish(c, run, 'run.completed'));
    });

    socket.on('abort', (body) => {
      const id = String((body || {}).session_id || '');
      const run = active.get(id);
      const c = find(id);
      emit(id, 'abort.started', {});
      if (run && c) {
        clearTimeout(run.timer);
        finish(c, run, 'abort.completed', { aborted: true });
      } else {
        emit(id, 'abort.completed', { aborted: false });
      }
    });
  });
};
