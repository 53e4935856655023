// Stand-in scheduled-job paths: list, create, edit, delete, run now, pause, resume, and the run history
// with each run's output. next_run_at is computed from the schedule; a run takes RUN_MS, records a run
// file whose output is derived from the prompt, and fails when the prompt asks for it ("fail"/"失败").
module.exports = (app) => {
  const RUN_MS = 3000;
  const UNITS = { s: 1000, m: 60000, h: 3600000, d: 86400000 };
  const UNIT_WORDS = { s: '秒', m: '分钟', h: '小时', d: '天' };
  const jobs = [];
  const runs = [];
  app.state.jobs = jobs;
  app.state.cronRuns = runs;

  const iso = (ms) => new Date(ms).toISOString().replace(/\.\d{3}Z$/, 'Z');
  const find = (id) => jobs.find((job) => job.id === id) || app.fail(404, `没有任务 ${id}`);

  /** One cron field ("*", "*\/n", "a-b", "a-b/n", lists) as the set of values it allows. */
  function cronField(text, min, max) {
    const allowed = new Set();
    for (const part of text.split(',')) {
      const m = /^(\*|(\d+)(?:-(\d+))?)(?:\/(\d+))?$/.exec(part);
      if (!m) return null;
      const from = m[1] === '*' ? min : Number(m[2]);
      const to = m[1] === '*' ? max : (m[3] !== undefined ? Number(m[3]) : (m[4] ? max : from));
      const step = Number(m[4] || 1);
      if (from < min || to > max || from > to || step < 1) return null;
      for (let v = from; v <= to; v += step) allowed.add(v);
    }
    return allowed;
  }

  /** The schedule text as { kind, expr | run_at, display, ms | fields }, or null when it can't be read. */
  function parseSchedule(text) {
    const value = String(text || '').trim();
    let m = /^every\s+(\d+)\s*([smhd])$/i.exec(value);
    if (m && Number(m[1]) > 0) {
      const unit = m[2].toLowerCase();
      return { kind: 'interval', expr: `every ${m[1]}${unit}`, display: `每 ${m[1]} ${UNIT_WORDS[unit]}`, ms: Number(m[1]) * UNITS[unit] };
    }
    m = /^(\d+)\s*([smhd])$/i.exec(value);
    if (m && Number(m[1]) > 0) {
      const unit = m[2].toLowerCase();
      const at = iso(Date.now() + Number(m[1]) * UNITS[unit]);
      return { kind: 'once', run_at: at, display: `${m[1]} ${UNIT_WORDS[unit]}后运行一次` };
    }
    const parts = value.split(/\s+/);
    if (parts.length === 5) {
      const ranges = [[0, 59], [0, 23], [1, 31], [1, 12], [0, 7]];
      const fields = parts.map((part, i) => cronField(part, ranges[i][0], ranges[i][1]));
      if (fields.every(Boolean)) {
        if (fields[4].has(7)) fields[4].add(0);
        return { kind: 'cron', expr: value, display: `cron ${value}`, fields, dom: parts[2] !== '*', dow: parts[4] !== '*' };
      }
      return null;
    }
    if (/^\d{4}-\d{2}-\d{2}T/.test(value) && !Number.isNaN(Date.parse(value))) {
      return { kind: 'once', run_at: iso(Date.parse(value)), display: `${value} 运行一次` };
    }
    return null;
  }

  /** The next time (ms) a schedule fires after `from`, or null when it never will again. */
  function nextTime(job, from) {
    const s = job.parsed;
    if (s.kind === 'once') return job.runs_done > 0 || Date.parse(s.run_at) <= from ? null : Date.parse(s.run_at);
    if (s.kind === 'interval') {
      let next = (job.last_run_ms || job.created_ms) + s.ms;
      while (next <= from) next += s.ms;
      return next;
    }
    const [minutes, hours, dom, months, dow] = s.fields;
    const t = new Date(from);
    t.setSeconds(0, 0);
    for (let i = 0; i < 366 * 24 * 60; i += 1) {
      t.setMinutes(t.getMinutes() + 1);
      const dayOk = s.dom && s.dow ? dom.has(t.getDate()) || dow.has(t.getDay()) : dom.has(t.getDate()) && dow.has(t.getDay());
      if (minutes.has(t.getMinutes()) && hours.has(t.getHours()) && months.has(t.getMonth() + 1) && dayOk) return t.getTime();
    }
    return null;
  }

  function repeatOf(value, completed) {
    if (value === undefined || value === null || value === '') return null;
    const times = typeof value === 'object' ? Number(value.times) : Number(value);
    if (!Number.isInteger(times) || times < 1) app.fail(400, '重复次数须为正整数');
    return { times, completed };
  }

  /** Recomputes what follows from the schedule and the runs: enabled, state, next_run_at. */
  function settle(job, now = Date.now()) {
    const done = (job.repeat && job.repeat.completed >= job.repeat.times) || (job.parsed.kind === 'once' && job.runs_done > 0);
    if (job.state === 'running') return;
    if (done) {
      job.state = 'completed';
      job.enabled = false;
    } else if (job.state !== 'paused') {
      job.state = 'scheduled';
    }
    const next = job.enabled && job.state === 'scheduled' ? nextTime(job, now) : null;
    job.next_run_at = next === null ? null : iso(next);
  }

  function setSchedule(job, text) {
    const parsed = parseSchedule(text);
    if (!parsed) app.fail(400, `无法解析调度「${text}」：可用 cron 表达式（如 0 9 * * *）、every 30m、30m 或 ISO 时间`);
    job.parsed = parsed;
    const { fields, dom, dow, ms, ...visible } = parsed;
    job.schedule = visible;
    job.schedule_display = parsed.display;
  }

  function makeJob(body, now = Date.now()) {
    const name = String(body.name || '').trim();
    if (!name) app.fail(400, '任务名称不能为空');
    if (!String(body.schedule || '').trim()) app.fail(400, '调度不能为空');
    const job = {
      id: body.id || require('crypto').randomBytes(6).toString('hex'),
      name,
      prompt: String(body.prompt || ''),
      skills: Array.isArray(body.skills) ? body.skills.map(String) : [],
      deliver: String(body.deliver || 'origin'),
      model: String(body.model || ''),
      provider: String(body.provider || ''),
      repeat: repeatOf(body.repeat, 0),
      enabled: true,
      state: 'scheduled',
      created_ms: now,
      created_at: iso(now),
      last_run_ms: 0,
      last_run_at: null,
      last_status: null,
      last_error: null,
      runs_done: 0,
    };
    setSchedule(job, body.schedule);
    return job;
  }

  /** The run's output, derived from the job's prompt; a prompt that asks to fail makes the run fail. */
  function runOutput(job) {
    const steps = job.prompt.split(/[，,；;。.\n]+/).map((s) => s.trim()).filter(Boolean);
    const failing = steps.find((step) => /fail|失败/i.test(step));
    const lines = failing
      ? [`运行失败：提示词要求失败（${failing}）`]
      : [`按提示词完成 ${steps.length} 个步骤：`, ...steps.map((step, i) => `${i + 1}. 已完成：${step}`)];
    return { ok: !failing, error: failing ? `提示词要求失败：${failing}` : null, text: lines.join('\n') };
  }

  /** Records one finished run of the job at `at` (ms) and updates its last_* fields. */
  function finishRun(job, at) {
    const result = runOutput(job);
    const stamp = iso(at).replace(/:/g, '-').replace('T', '_').replace('Z', '');
    let fileName = `${stamp}.md`;
    for (let n = 2; runs.some((run) => run.jobId === job.id && run.fileName === fileName); n += 1) fileName = `${stamp}_${n}.md`;
    const content = [
      `# 任务运行：${job.name}`,
      '',
      `- 任务 ID：${job.id}`,
      `- 运行时间：${iso(at)}`,
      `- 调度：${job.schedule_display}`,
      `- 技能：${job.skills.join('、') || '无'}`,
      `- 投递：${job.deliver}`,
      '',
      '## 提示词',
      '',
      job.prompt || '（空）',
      '',
      '## 输出',
      '',
      result.text,
      '',
    ].join('\n');
    runs.push({ jobId: job.id, fileName, runTime: iso(at), content });
    job.last_run_ms = at;
    job.last_run_at = iso(at);
    job.last_status = result.ok ? 'ok' : 'error';
    job.last_error = result.error;
    job.runs_done += 1;
    if (job.repeat) job.repeat.completed += 1;
    if (job.state === 'running') job.state = 'scheduled';
    settle(job, Math.max(at, Date.now()));
    app.log(result.ok ? 'INFO' : 'ERROR', 'cron', `job ${job.id} run ${result.ok ? 'ok' : 'failed'}`);
  }

  /** A job as the app reads it (internal fields left out). */
  function shown(job) {
    const { parsed, created_ms, last_run_ms, runs_done, ...rest } = job;
    return rest;
  }

  const seed = app.seed('jobs');
  const now = Date.now();
  for (const item of seed.jobs) {
    const job = makeJob(item, now - 7 * UNITS.d);
    if (item.paused) { job.state = 'paused'; job.enabled = false; }
    jobs.push(job);
  }
  for (const run of seed.runs) finishRun(find(run.jobId), now - run.minutesAgo * UNITS.m);
  jobs.forEach((job) => settle(job, now));

  app.route('GET', '/api/hermes/jobs', (req) => ({
    jobs: jobs.filter((job) => req.query.include_disabled === 'true' || job.enabled).map(shown),
  }));

  app.route('POST', '/api/hermes/jobs', (req) => {
    const body = Object.assign({}, req.body || {});
    delete body.id;
    const job = makeJob(body);
    settle(job);
    jobs.push(job);
    app.log('INFO', 'cron', `job ${job.id} created`);
    return { ok: true, job: shown(job) };
  });

  app.route('PATCH', '/api/hermes/jobs/:id', (req) => {
    const job = find(req.params.id);
    const body = req.body || {};
    if ('name' in body) {
      if (!String(body.name || '').trim()) app.fail(400, '任务名称不能为空');
      job.name = String(body.name).trim();
    }
    if ('schedule' in body) setSchedule(job, body.schedule);
    if ('prompt' in body) job.prompt = String(body.prompt || '');
    if ('skills' in body) job.skills = Array.isArray(body.skills) ? body.skills.map(String) : [];
    if ('deliver' in body) job.deliver = String(body.deliver || 'origin');
    if ('model' in body) job.model = String(body.model || '');
    if ('provider' in body) job.provider = String(body.provider || '');
    if ('repeat' in body) job.repeat = repeatOf(body.repeat, job.repeat ? job.repeat.completed : 0);
    if ('enabled' in body) job.enabled = !!body.enabled;
    if (job.enabled && job.state === 'completed') job.state = 'scheduled';
    settle(job);
    return { ok: true, job: shown(job) };
  });

  app.route('DELETE', '/api/hermes/jobs/:id', (req) => {
    const job = find(req.params.id);
    jobs.splice(jobs.indexOf(job), 1);
    for (let i = runs.length - 1; i >= 0; i -= 1) if (runs[i].jobId === job.id) runs.splice(i, 1);
    app.log('INFO', 'cron', `job ${job.id} deleted`);
    return { ok: true };
  });

  app.route('POST', '/api/hermes/jobs/:id/run', (req) => {
    const job = find(req.params.id);
    if (job.state === 'running') app.fail(409, '任务正在运行');
    job.state = 'running';
    setTimeout(() => { if (jobs.includes(job)) finishRun(job, Date.now()); }, RUN_MS);
    return { ok: true, job: shown(job) };
  });

  app.route('POST', '/api/hermes/jobs/:id/pause', (req) => {
    const job = find(req.params.id);
    job.state = 'paused';
    job.enabled = false;
    settle(job);
    return { ok: true, job: shown(job) };
  });

  app.route('POST', '/api/hermes/jobs/:id/resume', (req) => {
    const job = find(req.params.id);
    if (job.state !== 'running') job.state = 'scheduled';
    job.enabled = true;
    settle(job);
    return { ok: true, job: shown(job) };
  });

  app.route('GET', '/api/cron-history', (req) => {
    const job = find(req.query.jobId);
    return {
      runs: runs
        .filter((run) => run.jobId === job.id)
        .sort((a, b) => b.runTime.localeCompare(a.runTime) || b.fileName.localeCompare(a.fileName))
        .map(({ content, ...run }) => ({ ...run, size: Buffer.byteLength(content) })),
    };
  });

  app.route('GET', '/api/cron-history/:jobId/:fileName', (req) => {
    const run = runs.find((item) => item.jobId === req.params.jobId && item.fileName === req.params.fileName)
      || app.fail(404, `没有运行记录 ${req.params.fileName}`);
    return { jobId: run.jobId, fileName: run.fileName, content: run.content };
  });
};
