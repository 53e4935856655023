// Stand-in CLI history paths: the agent's own sessions (data/cli-history.json) per profile (the
// seeded ones are "demoprofile"'s, the profile the app's login form starts with), one with its
// messages, and importing one into the Web UI (marks it webui_imported and adds it to
// app.state.conversations). app.state.history is shared: the chat routes' DELETE
// /api/hermes/sessions/:id removes from it.
module.exports = (app) => {
  const now = Math.floor(Date.now() / 1000);
  app.state.history = app.seed('cli-history').sessions.map((seed) => {
    const { minutes_ago: minutesAgo, ...session } = seed;
    const startedAt = now - minutesAgo * 60;
    return {
      ...session,
      started_at: startedAt,
      webui_imported: false,
      messages: session.messages.map((message, index) => ({
        id: `${session.id}-${index}`,
        role: message.role,
        content: message.content,
        timestamp: startedAt + index * 30,
      })),
    };
  });

  const profileOf = (req) => req.query.profile || req.profile;
  const find = (req) => app.state.history.find((session) => session.id === req.params.id && session.profile === profileOf(req))
    || app.fail(404, `没有历史会话 ${req.params.id}`);

  const summary = (session) => {
    const { messages, ...rest } = session;
    const firstUser = messages.find((message) => message.role === 'user');
    return {
      ...rest,
      preview: firstUser ? firstUser.content.slice(0, 120) : '',
      message_count: messages.length,
      last_active: messages.length ? messages[messages.length - 1].timestamp : session.started_at,
    };
  };

  app.route('GET', '/api/hermes/sessions/hermes', (req) => ({
    sessions: app.state.history
      .filter((session) => session.profile === profileOf(req))
      .sort((a, b) => b.started_at - a.started_at)
      .map(summary),
  }));

  app.route('GET', '/api/hermes/sessions/hermes/:id', (req) => {
    const session = find(req);
    return { session: { ...summary(session), messages: session.messages } };
  });

  app.route('POST', '/api/hermes/sessions/hermes/:id/import', (req) => {
    const session = find(req);
    app.state.conversations = app.state.conversations || [];
    if (!app.state.conversations.some((conversation) => conversation.id === session.id)) {
      const view = summary(session);
      app.state.conversations.push({
        id: session.id,
        title: session.title || view.preview.slice(0, 40),
        profile: session.profile,
        source: session.source,
        model: session.model,
        provider: session.provider,
        started_at: session.started_at,
        last_active: view.last_active,
        running: false,
        messages: session.messages.map((message) => ({ ...message })),
      });
    }
    session.webui_imported = true;
    app.log('INFO', 'history', `imported ${session.id}`);
    return { ok: true, session_id: session.id };
  });
};
