/*
 * Each get call asks the module for a Dependency and runs it through Preconditions.checkNotNull
 * before returning it; nothing is cached between calls.
 */
package unnamed;

public final class DependencyFactory implements Factory {
    public final DependencyModule module;

    public DependencyFactory(DependencyModule module) {
        this.module = module;
    }

    public static DependencyFactory create(DependencyModule module) {
        return new DependencyFactory(module);
    }

    public static Dependency provideNonNull(DependencyModule instance) {
        Dependency provided = instance.provide();
        Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
        return provided;
    }

    @Override
    public final Object get() {
        return provideNonNull(this.module);
    }
}
