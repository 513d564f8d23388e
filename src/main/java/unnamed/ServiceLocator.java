/*
 * Bundles one set of client ad components into a shared object: a utility, an API broker built
 * from eight creators, a flag registry and value source, an experiment id registry, a session id,
 * a version object, a Random and a weak map. The static instance is built once at class load by
 * the no-argument constructor. Every static getter reads its field from whatever object instance
 * refers to at the time of the call. Because instance is public and not final, assigning it
 * changes what all getters return.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzazo;

import java.util.Random;
import java.util.WeakHashMap;

/**
 * Holds shared client components, reachable through static getters.
 */
public final class ServiceLocator {

    /**
     * The fields are final, so a given ServiceLocator's components never change, but this
     * reference can be replaced.
     */
    public static ServiceLocator instance = new ServiceLocator();
    public final ClientUtil clientUtil;
    public final zzazo clientVersion;
    public final ClientApiBroker clientApiBroker;
    public final FlagRegistry flagRegistry;
    public final FlagValueSource flagValueSource;
    public final ExperimentIdRegistry experimentIdRegistry;
    public final String sessionId;
    public final Random random;
    /**
     * Entries vanish once their AdQuery key is no longer strongly reachable elsewhere, so the map
     * does not keep queries alive.
     */
    public final WeakHashMap<AdQuery, String> namesByObject;

    /**
     * Creates fresh components and calls ClientUtil.createSessionId once, so each ServiceLocator
     * carries its own session id for its whole life.
     */
    public ServiceLocator() {
        this(
                new ClientUtil(),
                new ClientApiBroker(
                        new AdManagerCreator(), new AdLoaderBuilderCreator(), new MobileAdsSettingManagerCreator(),
                        new NativeAdViewDelegateCreator(),
                        new RewardedVideoAdCreator(),
                        new RewardedAdCreator(),
                        new AdOverlayCreator(),
                        new NativeAdViewHolderDelegateCreator()),
                new FlagRegistry(),
                new FlagValueSource(),
                new ExperimentIdRegistry(),
                ClientUtil.createSessionId(),
                new zzazo(0, 20089000, true),
                new Random(),
                new WeakHashMap<AdQuery, String>()
        );
    }

    public static ClientUtil getClientUtil() {
        return instance.clientUtil;
    }

    public static ClientApiBroker getClientApiBroker() {
        return instance.clientApiBroker;
    }

    public static FlagValueSource getFlagValueSource() {
        return instance.flagValueSource;
    }

    public static FlagRegistry getFlagRegistry() {
        return instance.flagRegistry;
    }

    public static ExperimentIdRegistry getExperimentIdRegistry() {
        return instance.experimentIdRegistry;
    }

    public static String getSessionId() {
        return instance.sessionId;
    }

    public static zzazo getClientVersion() {
        return instance.clientVersion;
    }

    public static Random getRandom() {
        return instance.random;
    }

    public static WeakHashMap<AdQuery, String> getNamesByObject() {
        return instance.namesByObject;
    }

    /**
     * Stores each argument exactly as given, with no null checks, which lets callers supply their
     * own components.
     */
    public ServiceLocator(ClientUtil clientUtil,
                          ClientApiBroker clientApiBroker,
                          FlagRegistry flagRegistry,
                          FlagValueSource flagValueSource,
                          ExperimentIdRegistry experimentIdRegistry,
                          String sessionId,
                          zzazo clientVersion,
                          Random random,
                          WeakHashMap<AdQuery, String> namesByObject) {

        this.clientUtil = clientUtil;
        this.clientApiBroker = clientApiBroker;
        this.flagRegistry = flagRegistry;
        this.flagValueSource = flagValueSource;
        this.experimentIdRegistry = experimentIdRegistry;
        this.sessionId = sessionId;
        this.clientVersion = clientVersion;
        this.random = random;
        this.namesByObject = namesByObject;
    }
}
