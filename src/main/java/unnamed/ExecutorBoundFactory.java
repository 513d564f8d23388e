/*
 * Factory that builds a new ProvidedInstance on each get call from a ConfigSource and an Executor
 * pulled from its two providers. The static create method is only a shorthand for the constructor.
 */
package unnamed;

import java.util.concurrent.Executor;

/** Factory which creates an instance bound to an {@link Executor} */
public final class ExecutorBoundFactory implements Factory {

  public final Provider<ConfigSource> configSourceProvider;
  public final Provider<Executor> executorProvider;

  public ExecutorBoundFactory(Provider<ConfigSource> configSourceProvider,
                              Provider<Executor> executorProvider) {
    this.configSourceProvider = configSourceProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final Object get() {
    // Both providers are asked again on every call, so whether the config source and executor are
    // shared depends on those providers.
    ProvidedInstance instance = new ProvidedInstance<>(configSourceProvider.get(), executorProvider.get());
    // The instance comes from new and so is never null; the check states this provider's non-null
    // contract.
    ProviderChecks.checkNotNull(instance, "Cannot return null from a non-@Nullable @Provides method");
    return instance;
  }

  public static ExecutorBoundFactory create(Provider<ConfigSource> configSourceProvider,
                                            Provider<Executor> executorProvider) {
    return new ExecutorBoundFactory(configSourceProvider, executorProvider);
  }
}
