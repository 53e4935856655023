// Stand-in usage path: the last N days (7 by default) counted from app.state.runs, the entries the
// chat stand-in adds one per run ({ at, session_id, profile, model, provider, input_tokens,
// output_tokens }). Days are the server's local dates, oldest first; no runs give zeros.
module.exports = (app) => {
  const dayKey = (date) => {
    const pad = (n) => String(n).padStart(2, '0');
    return `${date.getFullYear()}-${pad(date.getMonth() + 1)}-${pad(date.getDate())}`;
  };
  // A number below 1e10 is taken as seconds, anything else as milliseconds or a date string.
  const when = (at) => new Date(typeof at === 'number' && at < 1e10 ? at * 1000 : at);
  const tokens = (entry) => ({ input: Number(entry.input_tokens) || 0, output: Number(entry.output_tokens) || 0 });
  const add = (bucket, entry) => {
    const { input, output } = tokens(entry);
    bucket.runs += 1;
    bucket.input_tokens += input;
    bucket.output_tokens += output;
    bucket.total_tokens += input + output;
  };
  const empty = (extra) => ({ ...extra, runs: 0, input_tokens: 0, output_tokens: 0, total_tokens: 0 });

  app.route('GET', '/api/hermes/usage/stats', (req) => {
    const days = Math.min(90, Math.max(1, parseInt(req.query.days, 10) || 7));
    const daily = [];
    for (let back = days - 1; back >= 0; back -= 1) {
      const date = new Date();
      date.setDate(date.getDate() - back);
      daily.push(empty({ date: dayKey(date) }));
    }
    const byDate = new Map(daily.map((day) => [day.date, day]));
    const totals = empty({ sessions: 0 });
    const sessions = new Set();
    const models = new Map();
    for (const entry of app.state.runs || []) {
      const day = byDate.get(dayKey(when(entry.at)));
      if (!day) continue;
      add(day, entry);
      add(totals, entry);
      if (entry.session_id) sessions.add(entry.session_id);
      const key = `${entry.provider || ''}::${entry.model || ''}`;
      if (!models.has(key)) models.set(key, empty({ provider: entry.provider || '', model: entry.model || '' }));
      add(models.get(key), entry);
    }
    totals.sessions = sessions.size;
    return {
      days,
      from: daily[0].date,
      to: daily[daily.length - 1].date,
      totals,
      daily,
      models: [...models.values()].sort((a, b) => b.total_tokens - a.total_tokens),
    };
  });
};
