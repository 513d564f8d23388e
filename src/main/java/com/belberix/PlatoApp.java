/*
 * Application startup that sets up analytics, crash handling, image caching and the Realm
 * database, then local data, remote config, settings, conversations, level thread, catalog,
 * inventory and the script inspector, in that order. If Realm.init throws, realmFailed is set and
 * every later step is skipped, so code reading isRealmFailed must cope with local data, catalog
 * and inventory never being loaded. In non-dev builds a crash handler is chained in front of the
 * previous one, and some memory-trim levels clear local caches.
 */
package com.belberix;

import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StrictMode;

import com.appsflyer.AppsFlyerLib;
import com.facebook.stetho.Stetho;
import com.google.firebase.perf.metrics.Trace;
import com.belberix.iap.Catalog;
import com.belberix.iap.Inventory;
import com.belberix.levels.LevelThread;
import com.belberix.network.NetworkUtils;
import com.belberix.utils.DeveloperTools;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.Analytics;
import unnamed.AppLanguageManager;
import unnamed.AppLogger;
import unnamed.BaseApplication;
import unnamed.DevSettings;
import unnamed.EnvironmentConfig;
import unnamed.FrescoInitializer;
import unnamed.Helper;
import unnamed.LogDispatcher;
import unnamed.PerfTracer;
import unnamed.PrefsHelper;
import io.realm.Realm;
import unnamed.RemoteConfigManager;
import unnamed.UiUtils;

public class PlatoApp extends BaseApplication
{
    /**
     * Set only when Realm.init throws, after which onCreate returns early.
     */
    public static boolean realmFailed = false;
    public final FrescoInitializer memoryManager = new FrescoInitializer();
    /**
     * Re-entry guard for the crash handler, cleared after the previous handler returns.
     */
    public final AtomicBoolean handlingCrash = new AtomicBoolean(false);

    /**
     * True when the package name ends in .mena.
     */
    public static boolean menaBuild;

    public static boolean isRealmFailed()
    {
        return realmFailed;
    }

    public static boolean isMenaBuild()
    {
        return menaBuild;
    }

    @Override
    public void onCreate()
    {
        final Trace trace = PerfTracer.startTrace("PlatoApp.onCreate");
        // Strict mode is applied before super.onCreate so leaks during the rest of startup are
        // already logged.
        if (DeveloperTools.INSTANCE.isStrictModeEnabled())
        {
            enableStrictMode();
        }
        super.onCreate();

        menaBuild = getPackageName().endsWith(".mena");
        Analytics.INSTANCE.init(this);
        Helper.INSTANCE.release();
        // App.context is assigned here, so steps that rely on it must stay below this line.
        App.context = this;
        PrefsHelper.INSTANCE.migratePreferences(this);
        if (!DeveloperTools.INSTANCE.isDev())
        {
            // Dev builds keep the platform's default crash behaviour.
            installCrashHandler();
        }

        AppLanguageManager.INSTANCE.wrapContext(this);

        memoryManager.initFresco(this);
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null);
        AppsFlyerLib.getInstance().startTracking(this);

        try
        {
            Realm.init(this);
        }
        catch (RuntimeException e)
        {
            LogDispatcher.INSTANCE.logError(e, "Error while Realm init");
            realmFailed = true;
            trace.stop();
            return;
        }

        SQLiteThread.INSTANCE.init();

        // The flag check keeps LocalData from initializing twice if it was already set up.
        if (!LocalData.initialized)
        {
            LocalData.initialize();
        }

        RemoteConfigManager.INSTANCE.fetchRemoteConfig();

        NetworkUtils.INSTANCE.setConnectivityManager((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));

        DevSettings.INSTANCE.loadSettings(this);
        EnvironmentConfig.setEnvironment(EnvironmentConfig.getEnvironment());

        App.prepareConversations();

        LevelThread.Companion.start();

        Catalog.INSTANCE.initCatalogFromLocalData();

        Inventory.INSTANCE.reloadFromDatabase();

        if (DeveloperTools.INSTANCE.isDev())
        {
            Stetho.initializeWithDefaults(this);
        }

        InspectorManager.initInspector();

        logBanner();

        trace.stop();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        memoryManager.onTrimMemory(level);
        // The four listed levels do nothing extra; any other level, such as the running-low levels
        // sent while the app is in the foreground, clears LocalData's cache.
        switch (level)
        {
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                break;
            default:
            {
                LocalData.clearCache();
                break;
            }
        }
    }

    public final void enableStrictMode()
    {
        StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
        vmBuilder.detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog();
        // detectContentUriWithoutPermission exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            vmBuilder.detectContentUriWithoutPermission();
        }
        StrictMode.setVmPolicy(vmBuilder.build());
    }

    public final void installCrashHandler()
    {
        // Captured before replacement so the new handler can pass each crash on to it.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((t, e) ->
        {
            // A throwable that arrives while another is being handled returns at once without
            // being saved or forwarded.
            if (!handlingCrash.get())
            {
                handlingCrash.set(true);
                try
                {
                    LocalData.saveThrowable(e);
                }
                catch (Throwable ex)
                {
                    AppLogger.INSTANCE.logThrowable(ex);
                }
                // For out-of-memory crashes, image and local caches are released and the input
                // method leak is cleared before the previous handler runs.
                if (e instanceof OutOfMemoryError)
                {
                    memoryManager.trimCache();
                    LocalData.clearCache();
                    UiUtils.INSTANCE.fixInputMethodLeak(this);
                }
                defaultUncaughtExceptionHandler.uncaughtException(t, e);
                handlingCrash.set(false);
            }
        });
    }

    public final void logBanner()
    {
        AppLogger.INSTANCE.logWarning("\n" +
                "              ___\n" +
                "            _/   \\_\n" +
                "          _/       \\_\n" +
                "        _/           \\_\n" +
                "        \\_  O  O  O  _/\n" +
                "        | \\_       _/ |\n" +
                "        | O \\_   _/   |\n" +
                "        |     \\ /   O |\n" +
                "        |    O | O    |\n" +
                "        | O    |     /|\n" +
                "        \\_     | ___/_/\n" +
                "          \\_ O |   _/\n" +
                "            \\_ | _/\n" +
                "              \\|/\n");
    }
}
