// Stand-in log paths: the stand-in's own log files in app.logDir (server.js writes every request to
// server.log, kanban.js its changes to kanban.log), one file's last lines as entries, and the plain
// read path the app falls back to. A name outside the log directory is refused.
const fs = require('fs');
const path = require('path');

module.exports = (app) => {
  const stamp = (date) => date.toISOString().replace('T', ' ').replace(/\..*$/, '');
  const size = (bytes) => (bytes < 1024 ? `${bytes} B` : `${(bytes / 1024).toFixed(1)} KB`);

  /** The lines of a log file; the name must be a plain file of the log directory. */
  const read = (name) => {
    if (!name || name !== path.basename(name) || name.startsWith('.')) app.fail(400, `不允许读取 ${name || '空文件名'}`);
    const file = path.join(app.logDir, name);
    if (!fs.existsSync(file) || !fs.statSync(file).isFile()) app.fail(404, `没有日志文件 ${name}`);
    return fs.readFileSync(file, 'utf8').split('\n').filter((line) => line.trim());
  };
  const limit = (value) => Math.max(1, Number(value) || 800);

  app.route('GET', '/api/hermes/logs', () => ({
    files: fs.readdirSync(app.logDir).sort().map((name) => {
      const stat = fs.statSync(path.join(app.logDir, name));
      return { name, size: size(stat.size), modified: stamp(stat.mtime) };
    }),
  }));

  // Before the :file path, which would take "read" for a file name.
  app.route('GET', '/api/hermes/logs/read', (req) => {
    const lines = read(req.query.file);
    const count = limit(req.query.limit);
    return { file: req.query.file, lines: req.query.tail === '1' ? lines.slice(-count) : lines.slice(0, count) };
  });

  app.route('GET', '/api/hermes/logs/:file', (req) => ({
    file: req.params.file,
    entries: read(req.params.file).slice(-limit(req.query.lines)).map((raw) => {
      // The format app.log writes: date time level logger message.
      const found = /^(\S+ \S+) (\S+) (\S+) (.*)$/.exec(raw);
      return found
        ? { timestamp: found[1], level: found[2], logger: found[3], message: found[4], raw }
        : { timestamp: '', level: '', logger: '', message: raw, raw };
    }),
  }));
};
