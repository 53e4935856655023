// Stand-in kanban paths: the boards, a board's tasks (filtered by status), creating a task, moving
// tasks to another status, and one task's detail. Every change is also written to kanban.log.
module.exports = (app) => {
  const seed = app.seed('kanban');
  const statuses = ['todo', 'in_progress', 'blocked', 'done'];
  const tasks = seed.tasks;
  let nextId = tasks.length + 1;

  const board = (slug) => seed.boards.find((item) => item.slug === slug) || app.fail(404, `没有看板 ${slug || ''}`.trim());
  const view = ({ board: _board, ...task }) => task;

  app.route('GET', '/api/hermes/kanban/boards', () => ({ boards: seed.boards }));

  app.route('GET', '/api/hermes/kanban', (req) => {
    const { slug } = board(req.query.board);
    const status = req.query.status || '';
    return { tasks: tasks.filter((task) => task.board === slug && (!status || task.status === status)).map(view) };
  });

  app.route('POST', '/api/hermes/kanban', (req) => {
    const { slug } = board(req.query.board);
    const title = String((req.body || {}).title || '').trim();
    const status = (req.body || {}).status || 'todo';
    if (!title) app.fail(400, '任务标题不能为空');
    if (!statuses.includes(status)) app.fail(400, `未知状态 ${status}`);
    const task = { id: `t${nextId++}`, board: slug, title, status, body: '', assignee: '', priority: '' };
    tasks.push(task);
    app.log('INFO', 'kanban', `${slug}: created ${task.id} "${title}" in ${status}`, 'kanban.log');
    return { task: view(task) };
  });

  app.route('POST', '/api/hermes/kanban/tasks/bulk', (req) => {
    const { slug } = board(req.query.board);
    const { ids, status } = req.body || {};
    if (!Array.isArray(ids) || !ids.length) app.fail(400, 'ids 不能为空');
    if (!statuses.includes(status)) app.fail(400, `未知状态 ${status}`);
    const moved = tasks.filter((task) => task.board === slug && ids.includes(task.id));
    if (moved.length !== ids.length) app.fail(404, '有任务不在这个看板上');
    moved.forEach((task) => {
      app.log('INFO', 'kanban', `${slug}: moved ${task.id} from ${task.status} to ${status}`, 'kanban.log');
      task.status = status;
    });
    return { ok: true, updated: moved.length };
  });

  app.route('GET', '/api/hermes/kanban/:id', (req) => {
    const { slug } = board(req.query.board);
    const task = tasks.find((item) => item.board === slug && item.id === req.params.id);
    if (!task) app.fail(404, `没有任务 ${req.params.id}`);
    return { task: view(task) };
  });
};
