// Stand-in group chat: rooms (data/group-chat.json) listed for their members, created, joined by
// invite code, read and deleted over REST; the /group-chat socket.io namespace joins a room with an
// ack, broadcasts each message to the room under the id the sender gave, passes typing on to the
// others, tells who is online, and lets the room's agent answer, streamed, every message that
// contains "@<agent name>" (e.g. "@hermes", any case). While the agent is still answering, a new
// message that addresses it is refused with an error ack, so it can be sent again afterwards.
const crypto = require('crypto');

module.exports = (app) => {
  const seedNow = Date.now() / 1000;
  const rooms = app.seed('group-chat').rooms.map((room) => ({
    ...room,
    replying: false,
    messages: room.messages.map(({ minutes_ago: minutesAgo, ...message }) => ({ ...message, roomId: room.id, timestamp: seedNow - minutesAgo * 60 })),
  }));
  app.state.rooms = rooms;
  const online = new Map(); // room id -> Map(socket id -> { userId, name })

  const tokens = (text) => Math.ceil(Buffer.byteLength(text, 'utf8') / 4);
  const summary = (room) => ({
    id: room.id,
    name: room.name,
    inviteCode: room.inviteCode,
    triggerTokens: room.triggerTokens,
    maxHistoryTokens: room.maxHistoryTokens,
    tailMessageCount: room.tailMessageCount,
    totalTokens: room.messages.reduce((sum, message) => sum + tokens(message.content), 0),
  });
  const membersOnline = (roomId) => {
    const byUser = new Map();
    for (const member of (online.get(roomId) || new Map()).values()) byUser.set(member.userId, member);
    return [...byUser.values()];
  };
  const find = (id) => rooms.find((room) => room.id === id);
  const mine = (req) => {
    const room = find(req.params.id) || app.fail(404, `房间 ${req.params.id} 不存在`);
    if (!room.members.includes(req.user.username)) app.fail(403, '你还不是这个房间的成员，请先用邀请码加入');
    return room;
  };

  app.route('GET', '/api/hermes/group-chat/rooms', (req) => ({
    rooms: rooms.filter((room) => room.members.includes(req.user.username)).map(summary),
  }));

  app.route('POST', '/api/hermes/group-chat/rooms', (req) => {
    const name = String((req.body || {}).name || '').trim();
    if (!name) app.fail(400, '房间名称不能为空');
    let inviteCode = String((req.body || {}).inviteCode || '').trim().toUpperCase();
    if (inviteCode && rooms.some((room) => room.inviteCode === inviteCode)) app.fail(409, `邀请码 ${inviteCode} 已被使用`);
    while (!inviteCode || rooms.some((room) => room.inviteCode === inviteCode)) inviteCode = crypto.randomBytes(3).toString('hex').toUpperCase();
    const room = {
      id: `room-${crypto.randomBytes(4).toString('hex')}`,
      name,
      inviteCode,
      members: [req.user.username],
      triggerTokens: 8000,
      maxHistoryTokens: 32000,
      tailMessageCount: 20,
      agents: [{ id: 'hermes', name: 'hermes' }],
      messages: [],
      replying: false,
    };
    rooms.push(room);
    app.log('INFO', 'group-chat', `room ${room.id} created by ${req.user.username}`);
    return { room: summary(room) };
  });

  app.route('GET', '/api/hermes/group-chat/rooms/join/:code', (req) => {
    const room = rooms.find((item) => item.inviteCode === req.params.code.trim().toUpperCase()) || app.fail(404, '邀请码无效');
    if (!room.members.includes(req.user.username)) room.members.push(req.user.username);
    return { room: summary(room) };
  });

  app.route('GET', '/api/hermes/group-chat/rooms/:id', (req) => {
    const room = mine(req);
    const limit = Math.max(1, parseInt(req.query.limit, 10) || 50);
    return { room: summary(room), messages: room.messages.slice(-limit), agents: room.agents, members: membersOnline(room.id) };
  });

  app.route('DELETE', '/api/hermes/group-chat/rooms/:id', (req) => {
    const room = mine(req);
    rooms.splice(rooms.indexOf(room), 1);
    nsp.in(room.id).socketsLeave(room.id);
    online.delete(room.id);
    app.log('INFO', 'group-chat', `room ${room.id} deleted`);
    return { ok: true };
  });

  /** The agent's answer, derived from the message, sent in pieces and then stored as one message. */
  const answer = (room, agent, message) => {
    room.replying = true;
    const asked = message.content.replace(new RegExp(`@${agent.name}`, 'ig'), '').replace(/\s+/g, ' ').trim() || '（空）';
    const text = `@${message.senderName} 收到：「${asked}」。房间「${room.name}」现有 ${room.messages.length} 条消息，${membersOnline(room.id).length} 人在线。`;
    const base = { id: `agent-${crypto.randomBytes(6).toString('hex')}`, roomId: room.id, senderId: `agent:${agent.id}`, senderName: agent.name };
    nsp.to(room.id).emit('message_stream_start', { ...base, content: '', timestamp: Date.now() / 1000 });
    const pieces = text.match(/\s+|\S{1,3}/g);
    let next = 0;
    const timer = setInterval(() => {
      if (!rooms.includes(room)) return clearInterval(timer);
      if (next < pieces.length) {
        nsp.to(room.id).emit('message_stream_delta', { id: base.id, roomId: room.id, delta: pieces[next++] });
        return;
      }
      clearInterval(timer);
      nsp.to(room.id).emit('message_stream_end', { id: base.id, roomId: room.id });
      const final = { ...base, content: text, timestamp: Date.now() / 1000 };
      room.messages.push(final);
      room.replying = false;
      nsp.to(room.id).emit('message', final);
    }, 100);
  };

  const nsp = app.namespace('/group-chat');
  nsp.on('connection', (socket) => {
    const auth = socket.handshake.auth || {};
    const me = { userId: String(auth.userId || socket.data.user.username), name: String(auth.name || socket.data.user.username) };
    const reply = (ack, value) => typeof ack === 'function' && ack(value);
    const joined = (roomId) => online.has(roomId) && online.get(roomId).has(socket.id);

    socket.on('join', (body = {}, ack) => {
      const room = find(body.roomId);
      if (!room) return reply(ack, { error: '房间不存在或已删除' });
      if (!room.members.includes(socket.data.user.username)) return reply(ack, { error: '你还不是这个房间的成员' });
      if (body.name) me.name = String(body.name);
      socket.join(room.id);
      if (!online.has(room.id)) online.set(room.id, new Map());
      online.get(room.id).set(socket.id, { ...me });
      const members = membersOnline(room.id);
      reply(ack, { ok: true, roomId: room.id, members });
      nsp.to(room.id).emit('member_joined', { roomId: room.id, userId: me.userId, name: me.name, members });
    });

    socket.on('message', (body = {}, ack) => {
      const room = find(body.roomId);
      if (!room) return reply(ack, { error: '房间不存在或已删除' });
      if (!joined(room.id)) return reply(ack, { error: '请先加入房间' });
      const content = String(body.content || '').trim();
      if (!content) return reply(ack, { error: '消息不能为空' });
      const id = String(body.id || '') || crypto.randomUUID();
      const stored = room.messages.find((message) => message.id === id);
      if (stored) {
        nsp.to(room.id).emit('message', stored);
        return reply(ack, { ok: true, id });
      }
      const agent = room.agents.find((item) => content.toLowerCase().includes(`@${item.name.toLowerCase()}`));
      if (agent && room.replying) return reply(ack, { error: `${agent.name} 正在回复，请稍后再 @ 它` });
      const message = { id, roomId: room.id, senderId: me.userId, senderName: me.name, content, timestamp: Date.now() / 1000 };
      room.messages.push(message);
      nsp.to(room.id).emit('message', message);
      reply(ack, { ok: true, id });
      if (agent) answer(room, agent, message);
    });

    for (const event of ['typing', 'stop_typing']) {
      socket.on(event, (body = {}) => {
        if (joined(body.roomId)) socket.to(body.roomId).emit(event, { roomId: body.roomId, userId: me.userId, userName: me.name });
      });
    }

    socket.on('disconnect', () => {
      for (const [roomId, sockets] of online) {
        if (!sockets.delete(socket.id)) continue;
        nsp.to(roomId).emit('member_left', { roomId, userId: me.userId, name: me.name, members: membersOnline(roomId) });
      }
    });
  });
};
