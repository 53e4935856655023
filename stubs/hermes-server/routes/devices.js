// Stand-in device paths: devices on the network, pairing requests from them, a scan that probes the
// devices on this machine over TCP (the stand-in's own host is listed as a device and answers), pairing by URL, and the
// actions on a request. Every path answers the whole discovery state.
const net = require('net');
const os = require('os');

module.exports = (app) => {
  const seed = app.seed('devices');
  const state = {
    scanning: false,
    last_scanned_at: seed.last_scanned_at,
    devices: seed.devices,
    requests: seed.requests,
  };
  app.state.devices = state;

  // The machine the stand-in runs on is on the network too.
  state.devices.unshift({
    id: 'local',
    device_id: 'local-' + os.hostname(),
    computer_name: os.hostname(),
    ip: '127.0.0.1',
    http_port: app.port,
    endpoint_kind: 'lan',
    url: `http://127.0.0.1:${app.port}`,
    os: { type: os.type(), platform: process.platform, release: os.release(), arch: os.arch() },
    hermes_agent_version: '',
    hermes_web_ui_version: require('../package.json').version,
    online: true,
    response_ms: 0,
    inbound_status: 'none',
    outbound_status: 'none',
    requested_at: 0,
    last_seen_at: Date.now(),
    updated_at: Date.now(),
  });

  const nameOf = (row) => row.computer_name || row.ip || row.id;
  const findDevice = (id) => state.devices.find((d) => d.id === id) || app.fail(404, `没有设备 ${id}`);
  const findRequest = (id) => state.requests.find((r) => r.id === id) || app.fail(404, `没有配对请求 ${id}`);

  // Only addresses of this machine are probed; the other devices keep the seed's state, as no real
  // ones can be had and no run should reach out to addresses the data names.
  const ownHosts = new Set(['localhost', ...Object.values(os.networkInterfaces()).flat().map((i) => i.address)]);

  /** Connects to the device's address over TCP: the time taken in ms, or null when it can't be reached. */
  function probe(device) {
    let host = device.ip;
    let port = device.http_port;
    if (!host && device.url) {
      try {
        const url = new URL(device.url);
        host = url.hostname;
        port = Number(url.port) || (url.protocol === 'https:' ? 443 : 80);
      } catch (error) {
        host = '';
      }
    }
    if (!host || !port) return Promise.resolve(null);
    if (!ownHosts.has(host) && !host.startsWith('127.')) return Promise.resolve(device.online ? device.response_ms || 1 : null);
    return new Promise((resolve) => {
      const started = process.hrtime.bigint();
      const socket = net.connect({ host, port });
      const timer = setTimeout(() => done(false), 800);
      function done(ok) {
        clearTimeout(timer);
        socket.destroy();
        resolve(ok ? Math.max(1, Math.round(Number(process.hrtime.bigint() - started) / 1e6)) : null);
      }
      socket.once('connect', () => done(true));
      socket.once('error', () => done(false));
    });
  }

  async function measure(device) {
    const ms = await probe(device);
    device.online = ms !== null;
    device.response_ms = ms || 0;
    if (device.online) device.last_seen_at = Date.now();
    device.updated_at = Date.now();
  }

  /** lan for private and loopback addresses, tailscale for 100.64/10 and *.ts.net, public for other IPv4. */
  function kindOf(host) {
    if (host === 'localhost' || host.endsWith('.local')) return 'lan';
    if (host.endsWith('.ts.net')) return 'tailscale';
    const parts = host.split('.');
    if (parts.length !== 4 || !parts.every((p) => /^\d{1,3}$/.test(p) && Number(p) <= 255)) return 'custom';
    const [a, b] = parts.map(Number);
    if (a === 10 || a === 127 || (a === 172 && b >= 16 && b <= 31) || (a === 192 && b === 168) || (a === 169 && b === 254)) return 'lan';
    if (a === 100 && b >= 64 && b <= 127) return 'tailscale';
    return 'public';
  }

  app.route('GET', '/api/devices', () => state);

  // The scan runs on after the answer (scanning true); the app reads again until it ends.
  app.route('POST', '/api/devices/scan', () => {
    if (!state.scanning) {
      state.scanning = true;
      Promise.all(state.devices.map(measure)).then(() => {
        state.scanning = false;
        state.last_scanned_at = new Date().toISOString();
        app.log('INFO', 'devices', `scan: ${state.devices.filter((d) => d.online).length}/${state.devices.length} online`);
      });
    }
    return state;
  });

  app.route('POST', '/api/devices/manual-request', async (req) => {
    const text = String((req.body || {}).url || '').trim();
    if (!text) app.fail(400, '缺少设备地址');
    let url = null;
    try {
      url = new URL(/^[a-z][a-z0-9+.-]*:\/\//i.test(text) ? text : 'http://' + text);
    } catch (error) {
      url = null;
    }
    if (!url || !['http:', 'https:'].includes(url.protocol) || !url.hostname) app.fail(400, `无法解析设备地址：${text}`);
    const ip = url.hostname.replace(/^\[|\]$/g, '');
    const port = Number(url.port) || (url.protocol === 'https:' ? 443 : 80);
    let device = state.devices.find((d) => d.ip === ip && d.http_port === port);
    if (device && ['pending', 'approved'].includes(device.outbound_status)) {
      app.fail(409, `已向 ${nameOf(device)} 请求过配对`);
    }
    if (!device) {
      device = {
        id: `manual-${ip}-${port}`.replace(/[^\w.-]/g, '-'),
        device_id: '',
        computer_name: '',
        ip,
        http_port: port,
        endpoint_kind: kindOf(ip),
        url: url.origin,
        os: {},
        hermes_agent_version: '',
        hermes_web_ui_version: '',
        inbound_status: 'none',
        outbound_status: 'none',
        requested_at: 0,
        last_seen_at: 0,
      };
      state.devices.push(device);
    }
    await measure(device);
    device.outbound_status = 'pending';
    device.requested_at = Date.now();
    app.log('INFO', 'devices', `pairing requested by url ${url.origin}`);
    return state;
  });

  app.route('POST', '/api/devices/:id/request', (req) => {
    const device = findDevice(req.params.id);
    if (!device.online) app.fail(409, `${nameOf(device)} 不在线，无法请求配对`);
    if (!['none', 'rejected'].includes(device.outbound_status)) app.fail(409, `已向 ${nameOf(device)} 请求过配对`);
    device.outbound_status = 'pending';
    device.requested_at = Date.now();
    device.updated_at = Date.now();
    app.log('INFO', 'devices', `pairing requested with ${device.id}`);
    return state;
  });

  // What each action needs the request's status to be, and what it makes it.
  const actions = {
    approve: { from: ['pending'], to: 'approved', label: '批准' },
    reject: { from: ['pending'], to: 'rejected', label: '拒绝' },
    block: { from: ['none', 'pending', 'approved', 'rejected'], to: 'blocked', label: '拉黑' },
    unblock: { from: ['blocked'], to: 'none', label: '解除拉黑' },
  };
  Object.entries(actions).forEach(([name, action]) => {
    app.route('POST', `/api/devices/:id/${name}`, (req) => {
      const request = findRequest(req.params.id);
      if (!action.from.includes(request.inbound_status)) {
        app.fail(409, `${nameOf(request)} 的请求状态为 ${request.inbound_status}，不能${action.label}`);
      }
      request.inbound_status = action.to;
      request.updated_at = Date.now();
      // The device the request came from shows the same inbound status.
      state.devices
        .filter((d) => request.device_id && d.device_id === request.device_id)
        .forEach((d) => { d.inbound_status = action.to; d.updated_at = Date.now(); });
      app.log('INFO', 'devices', `request ${request.id} ${name}`);
      return state;
    });
  });

  app.route('DELETE', '/api/devices/:id/request-history', (req) => {
    const request = findRequest(req.params.id);
    state.requests = state.requests.filter((r) => r !== request);
    app.log('INFO', 'devices', `request ${request.id} history deleted`);
    return state;
  });
};
