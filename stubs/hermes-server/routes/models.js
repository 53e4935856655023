// Stand-in model paths: the providers and their models (with the custom ones added), the default.
module.exports = (app) => {
  app.state.providers = app.seed('models').providers;
  app.state.customModels = {};

  /** Each provider with its own models followed by its custom ones. */
  app.providerGroups = () => app.state.providers.map((group) => ({
    ...group,
    models: group.models.concat(app.state.customModels[group.provider] || []),
  }));

  app.route('GET', '/api/hermes/available-models', () => ({
    providers: app.providerGroups(),
    default: app.state.config.model.default,
    default_provider: app.state.config.model.provider,
  }));
};
