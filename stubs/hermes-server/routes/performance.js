// Stand-in performance path: the real figures of this machine (os) and of this Node.js process
// (memoryUsage, cpuUsage, sampled over 200 ms). The stand-in has no separate bridge: chat runs go
// through its own /chat-run namespace, so the broker is this process and there is one worker per
// profile that has conversations (app.state.conversations, kept by the chat stand-in), each being
// this process too; total worker memory counts each distinct process once.
const os = require('os');

module.exports = (app) => {
  const cpuTimes = () => os.cpus().reduce((sum, cpu) => {
    const times = Object.values(cpu.times);
    return { idle: sum.idle + cpu.times.idle, total: sum.total + times.reduce((a, b) => a + b, 0) };
  }, { idle: 0, total: 0 });
  const round = (value) => Math.round(value * 10) / 10;

  const sample = () => new Promise((resolve) => {
    const system = cpuTimes();
    const cpu = process.cpuUsage();
    const started = process.hrtime.bigint();
    setTimeout(() => {
      const nextSystem = cpuTimes();
      const used = process.cpuUsage(cpu);
      const elapsedMicros = Number(process.hrtime.bigint() - started) / 1000;
      const total = nextSystem.total - system.total;
      resolve({
        systemPercent: total > 0 ? round(100 * (1 - (nextSystem.idle - system.idle) / total)) : 0,
        processPercent: round(100 * (used.user + used.system) / elapsedMicros),
      });
    }, 200);
  });

  app.route('GET', '/api/hermes/performance/runtime', async () => {
    const { systemPercent, processPercent } = await sample();
    const memory = process.memoryUsage();
    const endpoint = `http://127.0.0.1:${app.port}/chat-run`;
    const command = process.argv.join(' ');
    const self = (role, profile, running) => ({
      pid: process.pid, role, profile, running, cpu_percent: processPercent, memory_rss_bytes: memory.rss, command, error: '',
    });
    const conversations = Array.isArray(app.state.conversations) ? app.state.conversations : [];
    const byProfile = {};
    const workers = new Map();
    for (const conversation of conversations) {
      const profile = conversation.profile || 'default';
      byProfile[profile] = (byProfile[profile] || 0) + 1;
      if (!workers.has(profile)) workers.set(profile, { sessions: 0, running: 0, lastUsedAt: 0 });
      const worker = workers.get(profile);
      worker.sessions += 1;
      if (conversation.running) worker.running += 1;
      const at = Number(new Date(conversation.updated_at || conversation.created_at || 0)) / 1000;
      if (at > worker.lastUsedAt) worker.lastUsedAt = at;
    }
    const workerList = [...workers.entries()].map(([profile, worker]) => ({
      ...self('worker', profile, worker.running > 0),
      endpoint,
      last_used_at: worker.lastUsedAt,
      session_count: worker.sessions,
      running_session_count: worker.running,
    }));
    const distinct = new Map(workerList.map((worker) => [worker.pid, worker.memory_rss_bytes]));
    const total = os.totalmem();
    const used = total - os.freemem();
    return {
      timestamp: Date.now() / 1000,
      system: {
        platform: `${os.type()} ${os.release()}`,
        arch: os.arch(),
        uptime_seconds: os.uptime(),
        cpu_count: os.cpus().length,
        cpu_percent: systemPercent,
        load_average: os.loadavg(),
        total_memory_bytes: total,
        used_memory_bytes: used,
        memory_percent: round(100 * used / total),
      },
      web: { pid: process.pid, uptime_seconds: process.uptime(), memory: memory, cpu_percent: processPercent },
      bridge: {
        endpoint,
        reachable: true,
        error: '',
        broker: { running: true, ready: true, process: self('broker', 'default', true) },
        workers: workerList,
        total_worker_memory_rss_bytes: [...distinct.values()].reduce((a, b) => a + b, 0),
      },
      sessions: {
        active: conversations.length,
        running: conversations.filter((conversation) => conversation.running).length,
        by_profile: byProfile,
      },
    };
  });
};
