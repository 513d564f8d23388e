/*
 * Single shared factory whose get builds a new ProvidedInstance on every call; only the factory is
 * shared.
 */
package unnamed;

public final class SingletonFactory implements InstanceProvider<ProvidedInstance> {

    public static final SingletonFactory INSTANCE = new SingletonFactory();

    public static SingletonFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public ProvidedInstance get() {
        return new ProvidedInstance();
    }
}
