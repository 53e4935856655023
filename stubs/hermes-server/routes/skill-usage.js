// Stand-in skill usage: GET /api/hermes/skills/usage/stats?days=N, counted from app.state.skillEvents
// (what routes/skills.js records on toggle and pin) over the last N days, today included.
module.exports = (app) => {
  const dayKey = (ms) => {
    const d = new Date(ms);
    return `${d.getFullYear()}-${String(d.getMonth() + 1).padStart(2, '0')}-${String(d.getDate()).padStart(2, '0')}`;
  };

  app.route('GET', '/api/hermes/skills/usage/stats', (req) => {
    const days = Math.min(90, Math.max(1, parseInt(req.query.days, 10) || 7));
    const start = new Date();
    start.setHours(0, 0, 0, 0);
    start.setDate(start.getDate() - (days - 1));
    const byDay = [];
    for (let i = 0; i < days; i++) {
      const day = new Date(start);
      day.setDate(start.getDate() + i);
      byDay.push({ date: dayKey(day.getTime()), view_count: 0, manage_count: 0, total_count: 0 });
    }
    const dayRows = new Map(byDay.map((row) => [row.date, row]));
    const events = app.state.skillEvents.filter((event) => dayRows.has(dayKey(event.at)));
    const bySkill = new Map();
    for (const event of events) {
      const field = event.kind === 'view' ? 'view_count' : 'manage_count';
      const day = dayRows.get(dayKey(event.at));
      day[field] += 1;
      day.total_count += 1;
      const row = bySkill.get(event.skill) || { skill: event.skill, view_count: 0, manage_count: 0, total_count: 0, last_used_at: 0 };
      row[field] += 1;
      row.total_count += 1;
      row.last_used_at = Math.max(row.last_used_at, event.at);
      bySkill.set(event.skill, row);
    }
    const loads = events.filter((event) => event.kind === 'view').length;
    const topSkills = [...bySkill.values()]
      .sort((a, b) => b.total_count - a.total_count || b.last_used_at - a.last_used_at)
      .map((row) => ({ ...row, percentage: Math.round((row.total_count * 1000) / events.length) / 10 }));
    return {
      period_days: days,
      summary: {
        total_skill_loads: loads,
        total_skill_edits: events.length - loads,
        total_skill_actions: events.length,
        distinct_skills_used: bySkill.size,
      },
      by_day: byDay,
      top_skills: topSkills,
    };
  });
};
