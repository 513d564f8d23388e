/*
 * Runs a local HTTP and WebSocket server that links one dev tools session to the game's script
 * inspector on the game thread. initInspector starts the server once, and only when the native
 * side reports the inspector enabled. A WebSocket connect on /v8 registers the session, routes its
 * messages through sendMessage to the game thread's postInspect, and asks the game thread to
 * connect. HTTP requests under /game are answered by reading files from the running game view's
 * directory. The static lock and sessions list are shared between the server callbacks and
 * waitForDevTools, which blocks until a session exists; a game thread must be set before messages
 * or files can reach a game.
 */
package com.belberix;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AppLogger;
import unnamed.CloseListener;
import unnamed.HttpHandler;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.HttpServer;
import unnamed.WebSocketConnection;

public class InspectorManager
{
    /**
     * Monitor used by waitForDevTools and notifyIfReady; waiters are woken only through
     * notifyIfReady, and only while inspectorReady is true.
     */
    public static final Object lock = new Object();
    public static SonicThread gameThread;
    /**
     * Holds at most one connection because onConnect ends any second one; the copy-on-write list
     * lets clearGameThread iterate while close listeners remove entries from another thread.
     */
    public static final List<WebSocketConnection> sessions = new CopyOnWriteArrayList<>();
    /**
     * Set before the server is built, so any later startInspectorServer call only logs a warning
     * and returns.
     */
    public static boolean serverStarted = false;
    public static boolean connecting;
    public static boolean inspectorReady = false;
    public static boolean debugPaused = false;
    /**
     * When true, each incoming WebSocket message is logged; initInspector turns it on from the
     * native flag and nothing here turns it off.
     */
    public static boolean protocolDebug;
    /**
     * When true, connectInspector asks the native side to break the program right after
     * connecting.
     */
    public static boolean breakOnStart;

    public static void native_enableInspector() { Sonic.inspectorEnable(); }

    public static boolean native_InspectorEnabled() { return Sonic.inspectorEnabled(); }
    public static boolean native_InspectorProtocolDebug() { return Sonic.inspectorProtocolDebug(); }

    public static void native_onBreakProgram() { Sonic.inspectorBreakProgram(); }

    public static void native_resumeExecutionIfPaused() { Sonic.inspectorResumeIfPaused(); }

    public static void native_connectInspectorIfNeeded() { Sonic.inspectorConnectIfNeeded(); }

    public static void inspect(String message) { Sonic.inspectorMessage(message); }

    public static String loadGameFile(final String path)
    {
        return InspectorManager.readGameFile(path);
    }

    public static boolean forwardMessage(final String message)
    {
        return InspectorManager.sendMessage(message);
    }

    public static List getSessions()
    {
        return sessions;
    }

    public static boolean isProtocolDebug()
    {
        return protocolDebug;
    }

    public static SonicThread getGameThread()
    {
        return gameThread;
    }

    public static void notifyWaiters()
    {
        InspectorManager.notifyIfReady();
    }

    public static void resetConnecting()
    {
        InspectorManager.connecting = false;
    }

    public static boolean isDebugPaused()
    {
        return InspectorManager.debugPaused;
    }

    public static boolean isConnecting()
    {
        return InspectorManager.connecting;
    }

    /**
     * Wakes waiters only when inspectorReady is already true; a connect that happens while it is
     * false leaves waitForDevTools blocked until a later notify.
     */
    public static void notifyIfReady()
    {
        if (InspectorManager.isInspectorReady())
        {
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }
    }

    /**
     * Called during application startup; the server starts only when the native inspector is
     * enabled, while the protocol debug flag is checked independently.
     */
    public static void initInspector()
    {
        if (InspectorManager.native_InspectorEnabled())
        {
            InspectorManager.startInspectorServer();
        }
        if (InspectorManager.native_InspectorProtocolDebug())
        {
            InspectorManager.protocolDebug = true;
        }
    }

    public static boolean isInspectorReady()
    {
        return InspectorManager.inspectorReady;
    }

    public static void startInspectorServer()
    {
        if (InspectorManager.serverStarted)
        {
            AppLogger.INSTANCE.logWarning("Inspector already enabled.");
            return;
        }
        InspectorManager.serverStarted = true;

        final HttpServer server = new HttpServer();

        // The same fixed port 60001 is repeated in the printed URL, the forward instruction and
        // getGameUrl, so changing it means changing every literal.
        server.setPort(60001);

        final String gameResourcePath = "/game";
        final String v8InspectorPath = "/v8";

        // Every response is labelled text/html whatever the file type, and a missing, outside or
        // unreadable file yields an empty body rather than an error status.
        server.addHandler(String.format("%s/(.*)", gameResourcePath), new HttpHandler()
        {
            @Override
            public void handle(final HttpRequest request, final HttpResponse response)
            {
                response.setContentType("text/html");
                response.write(InspectorManager.loadGameFile(request.getPath()));
            }
        });

        server.addWebSocketHandler(v8InspectorPath, new HttpServer.WebSocketHandler()
        {
            @Override
            public void onConnect(final WebSocketConnection connection, final HttpRequest request)
            {
                AppLogger.INSTANCE.logWarning("Accepted connection");
                // Only one dev tools session is allowed: a later connection is ended at once
                // without being registered or given listeners.
                if (InspectorManager.getSessions().size() > 0)
                {
                    connection.end();
                    return;
                }
                InspectorManager.getSessions().add(connection);
                connection.setCloseListener(new CloseListener()
                {
                    @Override
                    public void onClose(final Exception e)
                    {
                        if (e != null)
                        {
                            AppLogger.INSTANCE.logWarning("Error");
                        }
                        AppLogger.INSTANCE.logWarning("WS connection closed.");
                        InspectorManager.getSessions().remove(connection);
                        // After removing the session, a resume command and a session-kill marker
                        // are posted to the game thread so the game is not left paused with no
                        // debugger attached; with no game thread both posts just return false.
                        InspectorManager.forwardMessage("{\"id\":999999,\"method\":\"Debugger.resume\"}");
                        InspectorManager.forwardMessage("KILL_INSPECTOR_SESSION");
                    }
                });
                connection.setMessageListener(new WebSocketConnection.MessageListener()
                {
                    @Override
                    public void onMessage(final String message)
                    {
                        if (InspectorManager.isProtocolDebug())
                        {
                            AppLogger.INSTANCE.logWarning("MTI: <-- " + message);
                        }
                        // A false result means no game thread is set, so the message cannot be
                        // delivered and the socket is closed instead.
                        if (!InspectorManager.forwardMessage(message))
                        {
                            AppLogger.INSTANCE.logWarning("No game view to send inspector message. Closing channel.");
                            connection.close();
                        }
                    }
                });

                // Let the game thread connect the inspector and wake anyone waiting for dev tools
                final SonicThread gameThread2 = InspectorManager.getGameThread();
                if (gameThread2 != null)
                {
                    gameThread2.postConnectInspector();
                }
                InspectorManager.notifyWaiters();
            }
        });

        // The ws parameter points at the loopback address, which is why the adb port forward
        // instruction is logged alongside this URL.
        String remoteUrl = String.format(Locale.US,
                "chrome-devtools://devtools/bundled/inspector.html?experiments=true&v8only=true&ws=127.0.0.1:%d%s", 60001, v8InspectorPath);

        AppLogger.INSTANCE.logWarning("*********************************************************************************************************");
        AppLogger.INSTANCE.logWarning("*********************************************************************************************************");
        AppLogger.INSTANCE.logWarning(String.format(Locale.US, "forward android's port by calling: adb forward tcp:%d tcp:%d", 60001, 60001));
        AppLogger.INSTANCE.logWarning("Type this on chrome's address bar:");
        AppLogger.INSTANCE.logWarning(remoteUrl);
        AppLogger.INSTANCE.logWarning("*********************************************************************************************************");
        AppLogger.INSTANCE.logWarning("*********************************************************************************************************");
    }

    /**
     * Re-enables the native inspector on every call while the feature is on but inspectorReady is
     * still false.
     */
    public static void setGameThread(final SonicThread gameThread2)
    {
        InspectorManager.gameThread = gameThread2;

        if ((InspectorManager.native_InspectorEnabled()) && (!InspectorManager.isInspectorReady()))
        {
            InspectorManager.native_enableInspector();
        }
    }

    /**
     * The parameter is not compared: whichever thread is current is cleared, then each open
     * session is ended.
     */
    public static void clearGameThread(final SonicThread gameThread2)
    {
        InspectorManager.gameThread = null;

        for (final WebSocketConnection s : InspectorManager.sessions)
        {
            s.end();
        }
    }

    /**
     * Builds the path by string concatenation onto the game directory, so the request path is
     * expected to start with a separator: gameDir /data/g with path /a.js reads /data/g/a.js.
     * Returns an empty string when there is no game view, the file resolves outside the directory,
     * is missing or is a directory, or any exception occurs.
     */
    public static String readGameFile(final String gameFilePath)
    {
        SonicThread gameThread2 = InspectorManager.gameThread;
        if (gameThread2 == null || gameThread2.gameView == null)
        {
            AppLogger.INSTANCE.logDebug("Probably no game view running.");
            return "";
        }
        try
        {
            final String gameDir = gameThread2.gameView.gameDir.toString();
            final File f = new File(gameDir + gameFilePath);
            if (!InspectorManager.isInsideDir(new File(gameDir), f))
            {
                return "";
            }
            if ((!f.exists()) || (!f.isFile()))
            {
                return "";
            }
            final BufferedInputStream fis = new BufferedInputStream(new FileInputStream(f), 16384);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);
            try
            {
                final byte[] b = new byte[16384];
                int read;
                while ((read = fis.read(b)) != -1)
                {
                    bos.write(b, 0, read);
                }
            }
            finally
            {
                fis.close();
            }
            // Bytes are decoded with the platform default charset, which on Android is UTF-8.
            return new String(bos.toByteArray());
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Canonical paths resolve .. segments and symlinks before comparing; adding the separator
     * stops a sibling such as /data/gameX from matching base /data/game. The base directory itself
     * does not match, since its canonical path lacks the trailing separator.
     */
    private static boolean isInsideDir(final File baseDir, final File file) throws IOException
    {
        final String basePath = baseDir.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Returns false only when no game thread is registered; true means the message was posted to
     * the game thread, not that the game handled it.
     */
    public static boolean sendMessage(final String message)
    {
        boolean result = true;
        SonicThread gameThread2 = InspectorManager.gameThread;
        if (gameThread2 == null)
        {
            AppLogger.INSTANCE.logDebug("Probably no game view running.");
            result = false;
        }
        else
        {
            gameThread2.postInspect(message);
        }
        return result;
    }

    public static String getGameUrl()
    {
        // Base URL of the file route registered in startInspectorServer.
        return String.format(Locale.US, "http://127.0.0.1:%d%s", 60001, "/game");
    }

    /**
     * Blocks the calling thread with no timeout until a dev tools session is registered. An interrupt ends the
     * wait silently. The toast is posted only while an activity is alive.
     */
    public static void waitForDevTools()
    {
        if (InspectorManager.native_InspectorEnabled())
        {
            if (App.activityRef.get() != null)
            {
                App.activityRef.get().runOnUiThread(() -> App.showToastText("Connect dev tools"));
            }
            synchronized (lock)
            {
                try
                {
                    // Re-checked in a loop so a spurious wake-up, or a notify that arrives with no
                    // session registered, does not end the wait.
                    while (InspectorManager.sessions.isEmpty())
                    {
                        lock.wait();
                    }
                }
                catch (final InterruptedException ignored)
                {
                }
            }
        }
    }

    /**
     * Stores the game thread before enabling the native inspector, sets connecting for callers of
     * isConnecting, and waits for dev tools before the optional break so the break happens with a
     * session attached. When inspectorReady is false the method does not wait at all.
     */
    public static void connectInspector(final SonicThread gameThread2)
    {
        InspectorManager.gameThread = gameThread2;
        InspectorManager.native_enableInspector();
        InspectorManager.connecting = true;
        if (InspectorManager.isInspectorReady())
        {
            InspectorManager.waitForDevTools();
        }
        if (InspectorManager.breakOnStart)
        {
            InspectorManager.native_onBreakProgram();
        }
    }
}
