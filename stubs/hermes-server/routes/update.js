// Stand-in update server: compares the client's version_code with the release list of data/update.json and serves each release's download path.
module.exports = (app) => {
  const update = app.seed('update');
  const filename = (release) => `hermes-${release.version_code}.apk`;
  const packageText = (release) => `${update.app_name} ${release.version_name} (${release.version_code}) stand-in package\n`;

  // The client sends no token. An update is forced when a newer release is marked forced or the
  // client is below min_version_code.
  app.route('GET', '/appdist/api/update', (req) => {
    const platform = req.query.platform || 'android';
    const versionCode = Number(req.query.version_code);
    if (!req.query.version_code || !Number.isInteger(versionCode)) app.fail(400, 'version_code 必须是整数');
    const releases = update.releases
      .filter((release) => release.platform === platform)
      .sort((a, b) => b.version_code - a.version_code);
    if (!releases.length) {
      return { ok: true, has_update: false, force_update: false, message: `没有 ${platform} 平台的版本`, latest: null };
    }
    const newest = releases[0];
    const newer = releases.filter((release) => release.version_code > versionCode);
    const forced = newer.length > 0 && (versionCode < update.min_version_code || newer.some((release) => release.force_update));
    return {
      ok: true,
      has_update: newer.length > 0,
      force_update: forced,
      message: newer.length ? `发现新版本 ${newest.version_name}` : '已是最新版本',
      latest: {
        id: newest.id,
        app_name: update.app_name,
        platform,
        version_name: newest.version_name,
        version_code: newest.version_code,
        build_number: newest.build_number,
        changelog: newest.changelog,
        force_update: newest.force_update,
        file_size: Buffer.byteLength(packageText(newest)),
        created_at: newest.created_at,
        download_url: `/download/${filename(newest)}`,
        filename: filename(newest),
      },
    };
  }, { public: true });

  app.route('GET', '/appdist/download/:file', (req) => {
    const release = update.releases.find((item) => filename(item) === req.params.file);
    if (!release) app.fail(404, `没有安装包 ${req.params.file}`);
    return packageText(release);
  }, { public: true });
};
