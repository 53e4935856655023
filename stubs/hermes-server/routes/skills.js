// Stand-in skill paths: the skills by category, enable/disable and pin; every action is recorded in
// app.state.skillEvents so that usage can be counted from what happened.
module.exports = (app) => {
  const seed = app.seed('skills');
  app.state.skills = seed;
  app.state.skillEvents = [];

  const all = () => seed.categories.flatMap((category) => category.skills).concat(seed.archived);
  const find = (name) => all().find((skill) => skill.name === name) || app.fail(404, `没有技能 ${name}`);

  /** Records one use of a skill: kind is "view" or "manage". */
  app.recordSkill = (skill, kind) => app.state.skillEvents.push({ skill, kind, at: Date.now() });

  app.route('GET', '/api/hermes/skills', () => seed);

  app.route('PUT', '/api/hermes/skills/toggle', (req) => {
    const skill = find((req.body || {}).name);
    skill.enabled = !!req.body.enabled;
    app.recordSkill(skill.name, 'manage');
    app.log('INFO', 'skills', `${skill.name} ${skill.enabled ? 'enabled' : 'disabled'}`);
    return { ok: true, name: skill.name, enabled: skill.enabled };
  });

  app.route('PUT', '/api/hermes/skills/pin', (req) => {
    const skill = find((req.body || {}).name);
    skill.pinned = !!req.body.pinned;
    app.recordSkill(skill.name, 'manage');
    return { ok: true, name: skill.name, pinned: skill.pinned };
  });
};
