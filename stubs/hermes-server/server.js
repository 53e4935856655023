// Stand-in for the app's server, which can't be had: a plain Node.js server on 127.0.0.1 that
// answers the REST paths and socket.io namespaces the app calls. State lives in memory, seeded from
// the data files in data/; each file in routes/ adds the paths of one part of the app.
// Usage: node server.js [port]
const fs = require('fs');
const http = require('http');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const { EventEmitter } = require('events');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || 8642);
const dataDir = path.join(__dirname, 'data');
const routes = [];

class HttpError extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

const app = {
  port,
  startedAt: Date.now(),
  // Shared by the route files; state.runs holds one entry per chat run
  // ({ at, session_id, profile, model, provider, input_tokens, output_tokens }) for usage.
  state: { runs: [] },
  events: new EventEmitter(),
  tokens: new Map(),
  logDir: fs.mkdtempSync(path.join(os.tmpdir(), 'hermes-stand-in-')),
  account: null,
  io: null,

  /** A fresh copy of data/<name>.json. */
  seed(name) {
    return JSON.parse(fs.readFileSync(path.join(dataDir, name + '.json'), 'utf8'));
  },

  /** Adds a path; ":name" segments come to the handler in params. Options: { public: true }. */
  route(method, pattern, handler, options = {}) {
    const keys = [];
    const source = pattern
      .split('/')
      .map((part) => {
        if (!part.startsWith(':')) return part.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
        keys.push(part.slice(1));
        return '([^/]+)';
      })
      .join('/');
    routes.push({ method, regex: new RegExp('^' + source + '$'), keys, handler, public: !!options.public });
  },

  /** Throws an error answer: the app reads its "error" text. */
  fail(status, message) {
    throw new HttpError(status, message);
  },

  /** A socket.io namespace that wants the login token in its handshake auth. */
  namespace(name) {
    const nsp = app.io.of(name);
    nsp.use((socket, next) => {
      const user = app.tokens.get(socket.handshake.auth && socket.handshake.auth.token);
      if (!user) return next(new Error('unauthorized'));
      socket.data.user = user;
      next();
    });
    return nsp;
  },

  /** Appends a line to a log file of the stand-in's own, in the format the logs page reads. */
  log(level, logger, message, file = 'server.log') {
    const line = `${new Date().toISOString().replace('T', ' ').replace('Z', '')} ${level} ${logger} ${message}\n`;
    fs.appendFileSync(path.join(app.logDir, file), line);
  },
};

app.account = app.seed('account');

app.route('POST', '/api/auth/login', (req) => {
  const { username, password } = req.body || {};
  if (username !== app.account.username || password !== app.account.password) {
    app.log('WARNING', 'auth', `login refused for ${username}`);
    app.fail(401, '用户名或密码错误');
  }
  const token = crypto.randomBytes(24).toString('hex');
  app.tokens.set(token, { username });
  app.log('INFO', 'auth', `login ${username}`);
  return { token, username };
}, { public: true });

app.route('GET', '/api/auth/status', (req) => ({
  ok: true,
  authenticated: true,
  username: req.user.username,
  profile: req.profile,
  version: require('./package.json').version,
  uptime_seconds: Math.round((Date.now() - app.startedAt) / 1000),
  started_at: new Date(app.startedAt).toISOString(),
  node: process.version,
  platform: `${os.type()} ${os.release()} ${os.arch()}`,
  sessions: app.tokens.size,
}));

function decodeSegment(value) {
  return decodeURIComponent(value);
}

function send(res, status, body) {
  const text = typeof body === 'string' ? body : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': typeof body === 'string' ? 'text/plain; charset=utf-8' : 'application/json; charset=utf-8' });
  res.end(text);
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', async () => {
    let status = 200;
    try {
      const match = routes
        .filter((route) => route.method === req.method)
        .map((route) => ({ route, found: route.regex.exec(url.pathname) }))
        .find((item) => item.found);
      if (!match) app.fail(404, `Not found: ${req.method} ${url.pathname}`);
      const { route, found } = match;
      const token = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
      const user = app.tokens.get(token);
      if (!route.public && !user) app.fail(401, '未登录或登录已失效');
      const text = Buffer.concat(chunks).toString('utf8');
      let body = null;
      if (text.trim()) {
        try {
          body = JSON.parse(text);
        } catch (error) {
          app.fail(400, '请求体不是 JSON');
        }
      }
      const params = {};
      route.keys.forEach((key, index) => { params[key] = decodeSegment(found[index + 1]); });
      const result = await route.handler({
        method: req.method,
        path: url.pathname,
        params,
        query: Object.fromEntries(url.searchParams),
        headers: req.headers,
        body,
        user,
        profile: req.headers['x-hermes-profile'] || 'default',
      });
      send(res, 200, result === undefined ? { ok: true } : result);
    } catch (error) {
      status = error.status || 500;
      send(res, status, { error: error.message });
    }
    app.log(status < 400 ? 'INFO' : 'WARNING', 'http', `${req.method} ${url.pathname} ${status}`);
  });
});

app.io = new Server(server, { cors: { origin: '*' } });
for (const file of fs.readdirSync(path.join(__dirname, 'routes')).sort()) {
  if (file.endsWith('.js')) require(path.join(__dirname, 'routes', file))(app);
}


server.listen(port, '127.0.0.1', () => {
  console.log(`hermes stand-in server on http://127.0.0.1:${port} (logs in ${app.logDir})`);
});
