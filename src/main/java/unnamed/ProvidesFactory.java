/*
 * Builds a new PreferencesManager on each get call from the Context and AppConfig that the two
 * providers return at that moment. The module argument is accepted by the constructor and create
 * but is not stored.
 */
package unnamed;

import android.content.Context;

public final class ProvidesFactory implements Factory {

    public final Provider<Context> contextProvider;
    public final Provider<AppConfig> configProvider;

    public ProvidesFactory(AppModule module, Provider<Context> contextProvider, Provider<AppConfig> configProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
    }

    public static ProvidesFactory create(AppModule module, Provider<Context> contextProvider, Provider<AppConfig> configProvider) {
        return new ProvidesFactory(module, contextProvider, configProvider);
    }

    @Override
    public final Object get() {
        // Both providers are queried on every call, so each manager reflects the providers'
        // current values.
        Context c = contextProvider.get();
        AppConfig config = configProvider.get();
        PreferencesManager preferencesManager = new PreferencesManager(c, config.options);
        return Preconditions.checkNotNull(preferencesManager, "Cannot return null from a non-@Nullable @Provides method");
    }
}
