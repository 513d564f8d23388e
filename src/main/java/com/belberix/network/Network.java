/*
 * Keeps one socket connection to the server alive and carries typed messages both ways. A Reader2
 * thread opens the socket, sends a ClientHelloPacket, judges the first reply, starts a Writer2,
 * then parses incoming messages and posts them to the Handler, reconnecting after each teardown.
 * Send helpers build messages and pass them to enqueue, which adds them to requestQueue on a
 * single-thread executor; the writer numbers SequencedRequest messages and parks them in
 * inFlightQueue until dispatchResponse matches a reply by sequence. requestQueue's monitor guards
 * both queues, and the Reaper closes a socket idle over 30 seconds. startNetwork must run first,
 * on a Looper thread.
 */
package com.belberix.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;

import com.belberix.App;
import com.belberix.addressee.Addressee;
import com.belberix.addressee.Group;
import com.belberix.addressee.Individual;
import com.belberix.friends.FriendUtils;
import com.belberix.game.type.GameTypeManager;
import com.belberix.messages.RichContentMessage;
import com.belberix.realm.RealmData;
import com.belberix.utils.DeveloperTools;
import com.belberix.utils.PrimeFactorize;
import com.belberix.utils.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

import plato.lib.common.POOPInput;
import plato.lib.common.UUID;

import unnamed.AbstractPoopMessage;
import unnamed.AbstractIdPacket;
import unnamed.KeepAliveAck;
import unnamed.AckMessage3;
import unnamed.Addressed;
import unnamed.AppLogger;
import unnamed.BasePoopEvent;
import unnamed.CancelRequest;
import unnamed.ChunksPacket;
import unnamed.ClientHelloPacket;
import unnamed.ClientStatus;
import unnamed.LoginCodeRequest;
import unnamed.CodePacket;
import unnamed.ConversationRequest;
import unnamed.DebugObject;
import unnamed.DeclineRequest;
import unnamed.DefinitionPacket;
import unnamed.DevSettings;
import unnamed.DeviceInfo;
import unnamed.EmailRequest;
import unnamed.EmptyMessage;
import unnamed.UploadTokenRequest;
import unnamed.SuccessReply;
import unnamed.MustUpgradeMessage;
import unnamed.RemoveFriendRequest;
import unnamed.EventTracker;
import unnamed.ExceptionUtils;
import unnamed.FriendInviteResponse;
import unnamed.FriendInvitationMessage;
import unnamed.GameSettingsPacket;
import unnamed.GameType;
import unnamed.GroupAcl;
import unnamed.MembershipPolicySet;
import unnamed.GroupIdPacket;
import unnamed.GroupInfo;
import unnamed.GroupInvitationMessage;
import unnamed.GroupInvitationResponseMessage;
import unnamed.GroupInviteReply;
import unnamed.GroupMemberMessage;
import unnamed.GroupMessage;
import unnamed.GroupRenameEvent;
import unnamed.GroupRequestPacket;
import unnamed.GroupSessionUpdateRequest;
import unnamed.GroupVersion;
import unnamed.Handshake;
import unnamed.HistoryRequest;
import unnamed.IdList;
import unnamed.IdTimestampMessage;
import unnamed.IgnoredMessage;
import unnamed.InviteMessage;
import unnamed.ItemArrayMessage;
import unnamed.ItemList;
import unnamed.UuidVersionListRequest;
import unnamed.EquipItemRequest;
import unnamed.KipMessage;
import unnamed.LanguageRegistry;
import unnamed.LogDispatcher;
import unnamed.MessageNotice;
import unnamed.MessageSendPacket;
import unnamed.NameMessage;
import unnamed.NameRequest;
import unnamed.MoveRequest;
import unnamed.NameUpdate;
import unnamed.NetworkDelayTracker;
import unnamed.NewDefinitionMessage;
import unnamed.NicknameMessage;
import unnamed.PSessionIdRequest;
import unnamed.PSessionInvitationMessage;
import unnamed.PendingMessagesPacket;
import unnamed.UnfollowGroupRequest;
import unnamed.WalletRequest;
import unnamed.PlatoIdRequest2;
import unnamed.PinnedSslSocketFactory;
import unnamed.BaseMessage;
import unnamed.Conversation;
import unnamed.ClosePoolRequest;
import unnamed.PoolRepository;
import unnamed.PoolRequest;
import unnamed.PoolRequest2;
import unnamed.ProfileUpdate;
import unnamed.PsessionIdMessage;
import unnamed.PoolVersionMessage;
import unnamed.PoopEmptyMessage;
import unnamed.PoopEventList;
import unnamed.PoopFooter;
import unnamed.PoopOutput;
import unnamed.PoopRecord;
import unnamed.TypingNotice;
import unnamed.ProductData;
import unnamed.ProjectionNotice;
import unnamed.Purchase;
import unnamed.BelberixIdPacket;
import unnamed.BelberixIdRequest;
import unnamed.RecipientMessage;
import unnamed.DestinationMessage;
import unnamed.GameVersionMessage;
import unnamed.SequencedMessage;
import unnamed.SessionFlagMessage;
import unnamed.SessionGameRequest;
import unnamed.SessionJoinPacket;
import unnamed.SessionOnlyPacket;
import unnamed.SessionPacket;
import unnamed.JoinTableRequest;
import unnamed.ShopItem;
import unnamed.SimpleEvent;
import unnamed.StateChangePacket;
import unnamed.StringPayloadMessage;
import unnamed.SubscriptionTokenMessage;
import unnamed.SyncRequest;
import unnamed.ChatTextMessage;
import unnamed.AcceptanceMessage;
import unnamed.TextNotice;
import unnamed.GroupTextRequest;
import unnamed.ThreadUtils;
import unnamed.TimedPacket;
import unnamed.ConnectionStatusNotice;
import unnamed.TimestampRange;
import unnamed.TimestampedMessage;
import unnamed.SequencedRequest;
import unnamed.TokenMessage;
import unnamed.UpdateBatch;
import unnamed.UserIdRequest;
import unnamed.UserIdentity;
import unnamed.UuidListMessage2;
import unnamed.VersionedUserMessage;
import unnamed.VersionPacket;
import unnamed.WhisperPacket;
import unnamed.UuidVersion;
import unnamed.VersionId;
import unnamed.VersionMessage;
import unnamed.LevelsRequest;
import unnamed.VersionRequest;
import unnamed.WatchedProfileMessage;

public class Network {

    /**
     * Outgoing requests in send order, filled by enqueue runnables, onBackflush and drainQueue and
     * emptied by the writer. Its monitor is the one lock for both queues: every access to
     * requestQueue or inFlightQueue here sits inside synchronized (requestQueue), and each add is
     * followed by notify so a writer waiting on an empty queue wakes up.
     */
    public static final ArrayDeque<Request> requestQueue = new ArrayDeque<>();
    /**
     * Holds only SequencedRequest requests that were written and are waiting for a reply with
     * the same sequence number.
     */
    public static ArrayDeque<Request> inFlightQueue = new ArrayDeque<>();
    /**
     * Refreshed on the Handler thread each time a READ message is handled; pingIfIdle measures
     * idleness from the older of this and lastSendTime.
     */
    public static long lastReadTime = System.currentTimeMillis();
    /**
     * Stays 0 until the first enqueue call, so the first PING check sees min(lastReadTime, 0) = 0,
     * a huge idle time, and sends a ping straight away.
     */
    public static long lastSendTime;
    /**
     * Reset to 0 when the server accepts a handshake and raised by one for each 500 ms step of the
     * reconnect wait taken while the device reports a connected network.
     */
    public static int reconnectAttempts = 0;
    public static SSLSocketFactory sslSocketFactory = PinnedSslSocketFactory.Companion.getSslSocketFactory();
    public static Reader2 reader;
    public static Handler handler;
    /**
     * Volatile because the reader thread polls it in its reconnect wait while other threads set
     * it. When true the reader skips or cuts short the 3 second wait; the reader clears it again
     * through setConnectionEstablished(false) at its next teardown.
     */
    public static volatile boolean reconnectPending;
    /**
     * While true the reader opens no socket and its wait loop keeps sleeping; set by the
     * handleDisconnect thread and cleared by onSocketReconnected.
     */
    public static boolean disconnecting = false;
    /**
     * One watchdog for the whole process; it is started by the first Reaper.setReaderAndStart call
     * from a reader.
     */
    public static final Reaper reaper = new Reaper();
    /**
     * Marks that handleDisconnect ran; onSocketReconnected acts only while it is set, so a
     * reconnect notice without a prior disconnect does nothing.
     */
    public static boolean socketDisconnected = false;
    /**
     * One thread, so enqueue runnables add requests in the order enqueue was called. resetExecutor
     * replaces it.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static long getLastReadTime() {
        return lastReadTime;
    }

    public static Reader2 getReader() {
        return reader;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static boolean isDisconnecting() {
        return disconnecting;
    }

    public static Reaper getReaper() {
        return reaper;
    }

    public static boolean isReconnectPending() {
        return reconnectPending;
    }

    public static SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public static long getLastSendTime() {
        return lastSendTime;
    }

    /**
     * Sends a ping to keep the socket connection alive
     */
    public static void keepAlive() {
        sendPing();
    }

    public static ArrayDeque getRequestQueue() {
        return requestQueue;
    }

    public static ArrayDeque getInFlightQueue() {
        return inFlightQueue;
    }

    /**
     * Joins the reader's thread id and session UUID, e.g. "42-" followed by the UUID, or just
     * "42-" when the session id is null, or "null" with no reader.
     */
    public static String describeConnection() {
        if (reader != null && reader.sessionId != null) {
            return reader.getId() + "-" + reader.sessionId;
        } else if (reader != null) {
            return reader.getId() + "-";
        } else {
            return "null";
        }
    }

    /**
     * Casting the socket to SSLSocket throws for a plain socket, and a reader whose socket is not
     * open yet throws on the null; either way the catch turns it into a null result.
     */
    public static String getProtocol2() {
        if (reader == null) {
            return null;
        } else {
            try {
                SSLSession sslSession = ((SSLSocket) reader.socket).getSession();
                return sslSession.getProtocol();
            } catch (Exception ex) {
                // ignore
            }
            return null;
        }
    }

    public static int getQueueSize() { return requestQueue.size(); }

    /**
     * Runs only after handleDisconnect has set socketDisconnected. Clearing disconnecting lets the
     * reader open sockets again, and setting reconnectPending ends the reader's wait loop at its
     * next 500 ms check instead of after the full 3 seconds.
     */
    public static void onSocketReconnected() {
        synchronized (requestQueue) {
            if (socketDisconnected) {
                socketDisconnected = false;
                disconnecting = false;
                reconnectPending = true;
                logInfo("socket reconnected");
            }
        }

    }

    /**
     * shutdownNow drops enqueue runnables that have not run yet, so their requests never reach
     * requestQueue; the fresh executor keeps later enqueue calls from being rejected.
     */
    public static void resetExecutor() {
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Every call sets reconnectPending so the reader's next wait is skipped. A second call made
     * while the reader's reconnectRequested flag is still set, meaning no handshake has been
     * accepted since the first call, asks the reaper on a new thread to check the socket; the flag
     * is cleared again after the next accepted handshake.
     */
    public static void forceReconnect() {
        reconnectPending = true;
        Reader2 current = Network.reader;
        if (current == null) {
            return;
        }
        // a reconnect was already requested, let the reaper check the socket
        if (Reader2.isReconnectRequested(current)) {
            // A separate thread is used because checkSocket is synchronized on the reaper, whose
            // run method is synchronized on the same object, so the call may block until that
            // monitor is free.
            new Thread(() -> Reaper.triggerCheck(reaper)).start();
        }
        Reader2.setReconnectRequested(Network.reader, true);
    }

    public static long setLastReadTime(long lastReadTime) {
        Network.lastReadTime = lastReadTime;
        return lastReadTime;
    }

    /**
     * Sends queued requests over one connection's output stream; a new Writer2 is created after
     * each accepted handshake and ends when stopped is set or a write fails.
     */
    public static class Writer2 extends Thread {
        public boolean stopped;
        /**
         * Per-writer counter, so numbering restarts at 0 after every reconnect and requests moved
         * back by drainQueue receive new numbers when they are written again.
         */
        public int sequence = 0;
        public PoopOutput outputWriter;

        public Writer2(PoopOutput outputWriter) {
            this.outputWriter = outputWriter;

            // The thread starts in the constructor, so creating a Writer2 is what launches the
            // send loop.
            start();
            setName("Writer");
        }

        public static boolean setStopped(Writer2 writer, boolean stopped) {
            writer.stopped = stopped;
            return stopped;
        }

        public void run() {
            while (true) {
                Request request;

                try {
                    synchronized (requestQueue) {
                        // The loop re-checks after each wake-up, so a spurious wake-up or a notify
                        // meant for the stop case just leads to another check.
                        while ((requestQueue.size() == 0) && !stopped) {
                            ThreadUtils.waitOn(requestQueue); // Wait for something to appear on the queue or thread is stopped
                        }

                        // Checked before polling, so requests still queued when the connection
                        // ends stay in requestQueue for the next writer.
                        if (stopped)
                            return;

                        request = requestQueue.poll();

                        // Only SequencedRequest requests get a sequence number and wait in
                        // inFlightQueue for a matching reply. dispatchResponse relies on this when
                        // it casts every in-flight message. Numbering restarts at 0 for each new
                        // writer.
                        if (Request.getMessage(request) instanceof SequencedRequest) {
                            ((SequencedRequest) Request.getMessage(request)).setTimestamp(sequence++);
                            // Added under the same lock as the poll, so dispatchResponse never
                            // sees a numbered request missing from inFlightQueue. Example: the
                            // first three SequencedRequest messages on a connection get 0, 1 and
                            // 2.
                            inFlightQueue.add(request);
                        }
                    }

                    // for dev only, simulate slow network
                    if (DevSettings.INSTANCE.getNetworkDelay() > 0 && requestQueue.size() == 0) {
                        // The delay applies only when the queue is empty after the poll, so a
                        // burst of queued requests is sent without the added pause; the size is
                        // read outside the lock.
                        SystemClock.sleep(DevSettings.INSTANCE.getNetworkDelay());
                    }

                    // Send object, also including timestamp for sequence
                    outputWriter.write(Request.getMessage(request));

                    // Posted before flush; the Handler then calls Callback.finish, which runs the
                    // trace's startTracking and onFinished whether or not a reply ever comes.
                    getHandler().obtainMessage(Handler.Type.WRITTEN.ordinal(), request).sendToTarget();
                    outputWriter.flush();

                    // pings are not logged to keep the output readable
                    if (!(Request.getMessage(request) instanceof SimpleEvent)) {
                        // SimpleEvent is what sendPing queues, so pings are left out of the logs.
                        DeveloperTools.INSTANCE.logIncomingEvent(Request.getMessage(request));
                        AppLogger.INSTANCE.logDebug("POOP Sent: " + request);
                    }
                }
                catch (IOException e) {
                    // The writer thread ends here and is joined later by the reader's stopWriter
                    // during teardown.
                    reportError(e);
                    return;
                }
            }
        }
    }

    /**
     * Owns the connection life cycle in an endless loop: open socket, handshake, read until
     * failure or disconnecting, tear down, wait, repeat. It returns for good only when the first
     * reply is a MustUpgradeMessage or a PoopRecord.
     */
    public static class Reader2 extends Thread {
        /**
         * Connect timeout in ms for TLS sockets, 120000 by default. Each connect timeout adds a
         * tenth, e.g. 120000 then 132000 then 145200, and a reaped socket resets it to 120000.
         */
        public static int connectTimeout = 2 * 60 * 1000;
        public Writer2 writer;
        public Socket socket;
        /**
         * Time the latest blocking read began; the reaper compares it against a 30 second limit.
         */
        public long lastActivityTime;
        /**
         * Set by forceReconnect and cleared after an accepted handshake.
         */
        public boolean reconnectRequested = false;
        /**
         * New random id per connection; it is replaced after every teardown and appears in
         * describeConnection.
         */
        public UUID sessionId = UUID.random();

        public Reader2() {
            // Registered before start so the run loop, and the reaper through Network.getReader,
            // see this reader.
            Network.setReader(this);

            // Stamped before the thread starts so the reaper's first check does not see a zero
            // activity time.
            touchActivity();
            start();
            setName("Reader");
        }

        public static long getLastActivityTime(Reader2 reader) {
            return reader.lastActivityTime;
        }

        public static Socket getSocket(Reader2 reader) {
            return reader.socket;
        }

        public static void closeSocketOf(Reader2 reader) {
            reader.closeSocket();
        }

        public static UUID getSessionId(Reader2 reader) {
            return reader.sessionId;
        }

        public static boolean isReconnectRequested(Reader2 reader) {
            return reader.reconnectRequested;
        }

        public final void touchActivity() {
            lastActivityTime = System.currentTimeMillis();
        }

        /**
         * Puts in-flight requests back at the head of requestQueue in their original order, then
         * stops the writer. pollLast with addFirst keeps order: in-flight [A, B] with queued [C]
         * gives [B, C] and then [A, B, C]. They get new sequence numbers when the next writer
         * sends them.
         */
        public final void drainQueue() {
            synchronized (requestQueue) {
                Request request;

                while ((request = inFlightQueue.pollLast()) != null)
                    requestQueue.addFirst(request);

                if (writer != null)
                    writer.stopped = true;

                // Wakes a writer waiting on the empty queue so it sees stopped and returns.
                requestQueue.notify();
            }
        }

        /**
         * Called from the reader, the reaper, the handleDisconnect thread and the dev close timer;
         * closing the socket makes a blocked read or write fail with an IOException, which drives
         * the normal teardown.
         */
        public final void closeSocket() {
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                }
                catch (IOException e) {
                    reportError(e);
                }
            }
        }

        public void run() {
            while (true) {
                // Becomes true only after the first reply is accepted, so DISCONNECT is posted
                // after teardown only for connections that really reached the server.
                boolean connectedToServer = false;

                try {
                    // When disconnecting, the try body does nothing, but the finally block still
                    // tears down and the wait loop below keeps sleeping until disconnecting is
                    // cleared.
                    if (!disconnecting) {
                        AppLogger.INSTANCE.logWarning("creating new socket");

                        // Open Socket
                        openSocket();

                        // schedule a task to close socket when testing network on dev build for testing
                        if (DeveloperTools.INSTANCE.isDev()) scheduleSocketClose();
                        // Publishes this reader to the reaper and starts the reaper the first
                        // time.
                        Reaper.attachReader(Network.getReaper(), this);

                        // Send Initial Handshake
                        ClientHelloPacket initial = buildHandshake();

                        // Open Reader and Writer
                        POOPInput inputReader = new POOPInput(this.socket.getInputStream());
                        // Streams for this socket only; the output wrapper is handed to the new
                        // Writer2 once the handshake is accepted.
                        PoopOutput outputWriter = new PoopOutput(this.socket.getOutputStream());

                        attachLoggers(inputReader, outputWriter);

                        // The handshake is written directly, before any writer exists, so it never
                        // passes through requestQueue or inFlightQueue and gets no sequence
                        // number.
                        outputWriter.write(initial);
                        outputWriter.flush();

                        // The "connect" trace is started when the WRITTEN message below is handled
                        // on the Handler thread.
                        Request.Callback callback = new Request.Callback().withTrace("connect");
                        Request request = new Request(initial, callback);
                        getHandler().obtainMessage(Handler.Type.WRITTEN.ordinal(), request).sendToTarget();

                        DeveloperTools.INSTANCE.logIncomingEvent(initial);
                        AppLogger.INSTANCE.logDebug("POOP Initially Sent: " + request);

                        EventTracker.INSTANCE.logTimer("login", 0L);

                        // Wait for response
                        inputReader.startByteCount(); // Starts counting bytes read
                        // Blocks until the server answers; the byte count started just above is
                        // stopped and discarded.
                        BaseMessage firstPacket = BaseMessage.EventParser.parse(inputReader);
                        inputReader.stopByteCount();// Ignore number of bytes read

                        AppLogger.INSTANCE.logDebug("POOP Initially Received: " + DebugObject.toDebugString(firstPacket));

                        // Process event to determine result of connection

                        if (firstPacket instanceof MustUpgradeMessage) {
                            // A MustUpgradeMessage ends the reader thread for good after the
                            // finally block tears the socket down; no reconnect follows.
                            getHandler().obtainMessage(Handler.Type.MUST_UPGRADE.ordinal()).sendToTarget();
                            return;
                        }

                        // A PoopRecord as the first reply is treated as a refused login and, like
                        // an upgrade demand, ends the reader thread.
                        if (firstPacket instanceof PoopRecord) {
                            getHandler().obtainMessage(Handler.Type.AUTHORIZATION_ERROR.ordinal()).sendToTarget();
                            return;
                        }

                        // Past both checks the connection counts as accepted, so the backoff
                        // counter starts over.
                        connectedToServer = true;
                        reconnectAttempts = 0;

                        // Notify handler and start main loop
                        getHandler().obtainMessage(Handler.Type.CONNECT.ordinal()).sendToTarget();
                        // Any reconnect that forceReconnect asked for is met by this connection.
                        reconnectRequested = false;

                        // Launch writer
                        writer = new Writer2(outputWriter);

                        // Each pass hands on the packet already read, then reads the next one; the
                        // first reply after the handshake is processed like any later packet.
                        while (true) {
                            if (disconnecting)
                                break;

                            // ProductData is answered on the reader thread by onBackflush; all
                            // other packets go to the Handler as READ messages.
                            if (firstPacket instanceof ProductData) {
                                onBackflush((ProductData) firstPacket);
                            }
                            else {
                                getHandler().obtainMessage(Handler.Type.READ.ordinal(), firstPacket).sendToTarget();
                            }

                            // Retries the read after an UnknownEventException so one unparseable
                            // event is logged and skipped; an IOException leaves both loops
                            // through the outer catch.
                            while (true) {
                                if (disconnecting)
                                    break;

                                try {
                                    inputReader.startByteCount();

                                    // Stamped just before each blocking read, so the reaper's idle
                                    // time is the time since the last packet arrived. pingIfIdle's
                                    // 24 second interval is shorter than the reaper's 30 second
                                    // limit.
                                    touchActivity();
                                    firstPacket = BaseMessage.EventParser.parse(inputReader);
                                    inputReader.stopByteCount();

                                    // KeepAliveAck packets are left out of the debug log.
                                    if (!(firstPacket instanceof KeepAliveAck))
                                        AppLogger.INSTANCE.logDebug("POOP Received: " + DebugObject.toDebugString(firstPacket));

                                    break;
                                }
                                catch (POOPInput.UnknownEventException e) {
                                    reportError(e);
                                }
                            }
                        }
                    }
                }
                catch (IOException e) {
                    // Covers connect failures, TLS handshake errors and reads broken by a closed
                    // socket, whether the reaper, handleDisconnect or the dev timer closed it; the
                    // reader then tears down and retries.
                    reportError(e);
                }
                catch (ClassCastException e) {
                    // On API level 26 the cast error is swallowed and the loop tears down and
                    // reconnects; on other levels it is rethrown after the finally block, which
                    // ends the reader thread.
                    if (Build.VERSION.SDK_INT == 26) {
                        // ignored on Android 8.0
                    } else {
                        throw e;
                    }
                }
                finally {
                    // Order matters: closing the socket fails any blocked write, drainQueue then
                    // sets stopped and wakes the writer, and only then does stopWriter join it;
                    // joining first could wait forever on a writer still waiting for the queue.
                    closeSocket();
                    drainQueue();
                    stopWriter();

                    logInfo("successfully tore down connection");
                }

                // a new session starts after a disconnect
                sessionId = UUID.random();

                // Only a connection that reached the server reports DISCONNECT here; failed
                // connects report through the wait loop below.
                if (connectedToServer) {
                    getHandler().obtainMessage(Handler.Type.DISCONNECT.ordinal()).sendToTarget();
                }

                // A pending reconnect skips the wait and retries at once; the flag is cleared so
                // the next teardown waits normally.
                if (isReconnectPending()) {
                    setConnectionEstablished(false);
                } else {
                    AppLogger.INSTANCE.logDebug("sleep 3 seconds before reconnecting socket");
                    // Wait budget in ms, spent 500 ms at a time and only while the device reports
                    // a connected network.
                    int timeoutMs = 3000;
                    // Keeps waiting while no reconnect is pending and budget remains, or at any
                    // time while disconnecting. With the network up throughout, six ticks spend
                    // the 3000 ms and add 6 to reconnectAttempts; with no network the budget stays
                    // put, so the wait lasts until the network returns or a reconnect is
                    // requested.
                    while ((!isReconnectPending() && timeoutMs > 0) || isDisconnecting()) {
                        SystemClock.sleep(500);
                        ConnectivityManager connectivityManager = NetworkUtils.INSTANCE.getConnectivityManager();
                        if (connectivityManager != null) {
                            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                            // Reports DISCONNECT on each tick while offline or disconnecting,
                            // unless the network state is already DISCONNECTED.
                            if ((activeNetwork == null || !activeNetwork.isConnected()) || isDisconnecting()) {
                                if (NetworkUtils.INSTANCE.getNetworkState() != NetworkUtils.NetworkState.DISCONNECTED) {
                                    getHandler().obtainMessage(Handler.Type.DISCONNECT.ordinal()).sendToTarget();
                                }
                            } else {
                                reconnectAttempts++;
                                // Each tick with a network up announces CONNECTING.
                                getHandler().obtainMessage(Handler.Type.CONNECTING.ordinal()).sendToTarget();
                                timeoutMs -= 500;
                            }
                        }
                    }
                    // Budget left means the wait ended early on reconnectPending; e.g. leaving
                    // with 2000 ms left logs "woke up after 1000ms sleep".
                    if (timeoutMs > 0) { // we woke up while still sleeping
                        AppLogger.INSTANCE.logDebug("woke up after " + (3000 - timeoutMs ) + "ms sleep");
                    }
                }
            }
        }

        /**
         * Joins the writer thread, which returns only once stopped is set or a write has failed,
         * so closeSocket and drainQueue must run first.
         */
        public final void stopWriter() {
            if (writer != null) {
                logInfo("ending writer thread");
                ThreadUtils.join(writer);
                writer = null;
            }
        }

        public static int setConnectTimeout(int connectTimeout) {
            Reader2.connectTimeout = connectTimeout;
            return connectTimeout;
        }

        /**
         * Reads "host" or "host:port" from the dev settings. "host:8443" connects to host on port
         * 8443; with no colon the port stays -1 and a default is used. If the part after the colon
         * is not a number the error is logged, host keeps the whole string and the default port
         * applies.
         */
        public final void openSocket() throws IOException {
            String connectString = DevSettings.INSTANCE.getServerHostWithDomain();
            String host = connectString;
            int port = -1;

            // The first colon splits host from port.
            int i = host.indexOf(':');

            if (i >= 0) {
                try {
                    port = Integer.parseInt(host.substring(i + 1));
                    host = host.substring(0, i);
                }
                catch (NumberFormatException e) {
                    AppLogger.INSTANCE.logThrowable(e);
                }
            }

            if (DevSettings.INSTANCE.isUseTls()) {
                // TLS sockets come from the factory held in sslSocketFactory and are connected
                // before the TLS handshake starts.
                socket = getSslSocketFactory().createSocket();
                int portToUse;
                if (port == -1) {
                    // default TLS port
                    portToUse = 443;
                } else {
                    portToUse = port;
                }

                try {
                    // Name resolution happens here; an unresolved host gives a null address, which
                    // formatAddress prints as "(unresolved)", and the connect call then throws.
                    InetSocketAddress remote = new InetSocketAddress(host, portToUse);

                    logInfo("Resolved host=" + host + " config_port=" + port + " to " + formatAddress(remote));

                    socket.connect(remote, connectTimeout);
                } catch (SocketTimeoutException timeout) {
                    // Integer division grows the timeout by a tenth per timeout, e.g. 120000
                    // becomes 132000, so the next attempt on a slow network waits longer.
                    connectTimeout += connectTimeout / 10;
                    throw new IOException("socket connect timeout");
                } catch (SocketException e) {
                    // Rewrapped as a plain IOException carrying only the message.
                    throw new IOException(e.getMessage());
                } catch (IllegalArgumentException e) {
                    // InetSocketAddress throws IllegalArgumentException for a port outside 0 to
                    // 65535; wrapping it sends the reader down its IOException path to tear down
                    // and retry instead of ending the thread.
                    throw new IOException(e);
                }
                ((SSLSocket) socket).startHandshake();
            } else {
                // Plain sockets use a fixed 4000 ms connect timeout, a default port of 1337 and no
                // handshake.
                socket = new Socket();
                int portToUse;
                if (port == -1) {
                    portToUse = 1337;
                } else {
                    portToUse = port;
                }

                socket.connect(new InetSocketAddress(host, portToUse), 4000);
            }
        }

        /**
         * Fills the hello packet from app state; every id passes through toUuidProto, which reads
         * both halves of the UUID, so each of these values must be non-null.
         */
        public final ClientHelloPacket buildHandshake() {
            ClientHelloPacket initial = new ClientHelloPacket();

            initial.userId = toUuidProto(App.me.getId());
            initial.setSequence(App.maxPlayers);
            initial.setServerTime(App.serverTime);
            initial.setClientTime(26L);
            initial.gamesVersion = toUuidProto(GameTypeManager.INSTANCE.getSavedVersion());
            initial.friendsVersion = toUuidProto(FriendUtils.INSTANCE.getFriendListVersion());
            initial.enemiesVersion = toUuidProto(RealmData.Companion.getBlockedUserVersion());
            initial.suppressNotificationsVersion = toUuidProto(App.rootId);
            initial.poolsVersion = toUuidProto(PoolRepository.INSTANCE.getRevision());
            initial.environmentVersion = toUuidProto(App.environment.version);
            initial.languageCode = LanguageRegistry.INSTANCE.getSelectedLanguage(App.context).getLanguageCode();
            initial.agent = DeviceInfo.INSTANCE.getDescribe();
            initial.buildVersion = Util.INSTANCE.getAppVersion(App.context);

            // The selected language's region travels as the content of a NameUpdate set as
            // connection info.
            NameUpdate minorPacket = new NameUpdate();
            minorPacket.setContent(LanguageRegistry.INSTANCE.getSelectedLanguage(App.context).getRegion());
            initial.setConnectionInfo(minorPacket);

            return initial;
        }

        public static boolean setReconnectRequested(Reader2 reader, boolean reconnectRequested) {
            return reader.reconnectRequested = reconnectRequested;
        }

        /**
         * Answers a ProductData packet by factoring the unsigned big integer in its bytes and
         * queueing the factors as a ChunksPacket ahead of everything else. The whole factorization
         * runs on the reader thread while holding the requestQueue lock, so the writer and enqueue
         * runnables wait until it ends and no other packet is read meanwhile.
         */
        public final void onBackflush(final ProductData backflush) {
            synchronized(requestQueue) {
                byte[] messageBytes = backflush.product;
                // Signum 1 reads the bytes as an unsigned magnitude: the single byte 0xFF gives
                // 255, not -1.
                BigInteger message = new BigInteger(1, messageBytes);

                long nowMs = System.currentTimeMillis();
                // The factor list and the time taken are written to the debug log below.
                List<BigInteger> result = PrimeFactorize.INSTANCE.getFactors(message);
                long endMs = System.currentTimeMillis();

                AppLogger.INSTANCE.logDebug("Backflush: factorize " + message + " in " +
                        ( (double) (endMs - nowMs) / 1000) +
                        " seconds: " + result);

                byte[][] factors = new byte[result.size()][];
                // toByteArray gives two's complement bytes, so a factor of 255 is sent as 0x00
                // 0xFF with a sign byte in front.
                for (int i = 0; i < result.size(); i++) {
                    // always send abs value of this number
                    factors[i] = result.get(i).abs().toByteArray();
                }

                ChunksPacket chunksPacket = new ChunksPacket();
                chunksPacket.setChunks(factors);

                // The reply is only logged, and only in dev builds.
                Request request = new Request(chunksPacket, new Request.Callback() {
                    @Override
                    public void onReply(BaseMessage reply) {
                        synchronized (requestQueue) {
                            if (reply instanceof SuccessReply && DeveloperTools.INSTANCE.isDev()) {
                                AppLogger.INSTANCE.logDebug("Received ACK for Backflush. " + DebugObject.toDebugString(reply));
                            }
                        }
                    }
                });

                // addFirst puts the answer ahead of every queued request; the notify below wakes a
                // waiting writer.
                requestQueue.addFirst(request);
                // Wakes the writer, which may be waiting on an empty queue.
                requestQueue.notify();
            }
        }

        public final String formatAddress(InetSocketAddress address) {
            InetAddress inetAddress = address.getAddress();
            // Prints the resolved address and port, or "(unresolved)/443" when resolution failed
            // for a TLS connect.
            String hostString = inetAddress != null ? inetAddress.getHostAddress() : "(unresolved)";
            return hostString + "/" + address.getPort();
        }

        public final void scheduleSocketClose() {
            if (DevSettings.INSTANCE.isSimulateBadConnection()) {
                // Dev-only fault injection: when simulateBadConnection is on, this thread closes
                // the socket 12 seconds after the connect, which drives the reader through
                // teardown and reconnect. Each connection starts its own timer.
                Thread thread = new Thread(() -> {
                    SystemClock.sleep(12 * 1000);
                    closeSocket();
                });
                thread.start();
            }
        }

        public final void attachLoggers(POOPInput inputReader, PoopOutput outputWriter) {
            // Logging of raw protocol traffic is switched on per connection, only when the dev
            // setting is set.
            if (DevSettings.INSTANCE.isShowPoop()) {
                POOPInput.Logger logger = AppLogger.INSTANCE::logWarning;
                inputReader.setLogger(logger);
                outputWriter.setLogger(logger);
            }
        }
    }

    /**
     * Watchdog thread that checks the current reader every 15 seconds and closes its socket when
     * nothing was read for over 30 seconds or the reader thread has died.
     */
    public static class Reaper extends Thread {
        public Reaper() {

        }

        public synchronized void run() {
            while (true) {
                // Wakes after 15 s, or earlier when checkSocket calls notifyAll.
                ThreadUtils.waitOn(this, 15000L);

                // With no reader registered the reaper thread ends.
                if (Network.getReader() == null)
                    return;

                // Example: a read that began 31000 ms ago is over the 30000 limit, so the socket
                // is closed; at 29000 ms nothing happens until the next check.
                long lastActivityMs = System.currentTimeMillis() - Reader2.getLastActivityTime(Network.getReader());

                if (lastActivityMs > 30000 || !Network.getReader().isAlive()) {
                    // Only an open socket is closed, so DISCONNECT is posted once per connection
                    // rather than on every check.
                    if (Reader2.getSocket(Network.getReader()) != null && !Reader2.getSocket(Network.getReader()).isClosed()) {
                        Reader2.closeSocketOf(Network.getReader());

                        Network.getHandler().obtainMessage(Handler.Type.DISCONNECT.ordinal()).sendToTarget();

                        logInfo("Read Socket Reaped");

                        // Resets the connect timeout that TLS timeouts kept raising.
                        Reader2.setConnectTimeout(2 * 60 * 1000);
                    }
                }
            }
        }

        public static void attachReader(Reaper reaper, Reader2 reader2) {
            reaper.setReaderAndStart(reader2);
        }

        public static void triggerCheck(Reaper reaper) {
            reaper.checkSocket();
        }

        /**
         * Sets the current reader and starts the reaper thread when there was no previous reader
         * or the reaper is not running. Reader2's constructor has already registered the reader,
         * so the first call sees a non-null old reader and starts the thread because it is not
         * alive yet.
         */
        public final synchronized void setReaderAndStart(Reader2 reader2) {
            Reader2 oldReader = Network.getReader();

            Network.setReader(reader2);

            if (oldReader == null || !isAlive()) {
                start();
            }

            setName("Reaper");
        }

        public final synchronized void checkSocket() {
            // A socket that exists but has not connected, such as one still stuck in connect, is
            // closed and DISCONNECT posted; otherwise the reaper is woken early to run its idle
            // check.
            if (reader.socket != null && !reader.socket.isConnected() &&
                    !reader.socket.isClosed())
            {
                reader.closeSocket();
                getHandler().obtainMessage(Handler.Type.DISCONNECT.ordinal()).sendToTarget();

                logInfo("closed not connected socket");
            } else {
                // Needs the monitor held, which the synchronized method provides.
                notifyAll();
            }
        }
    }

    /**
     * Created by startNetwork with the no-argument constructor, so it runs on the Looper of that
     * thread; connection state changes, reads and write notices are handled there in posting
     * order.
     */
    public static class Handler extends android.os.Handler {
        /**
         * Each constant's ordinal is used as Message.what and turned back with Type.values(), so
         * posts must use ordinal() of these constants.
         */
        public enum Type {
            CONNECT,
            CONNECTING,
            DISCONNECT,
            READ,
            WRITTEN,
            PING,
            MUST_UPGRADE,
            AUTHORIZATION_ERROR
        }

        public Handler() {
        }

        /**
         * Sends a ping when reads or sends have been quiet for 24 s, then reschedules itself.
         * Example: last read 10 s ago and last send 5 s ago use the older, 10 s, so no ping and
         * the next check comes in 14 s; at 30 s idle a ping is sent and the next check is 24 s
         * later.
         */
        public final void pingIfIdle() {
            long now = System.currentTimeMillis();
            // Taking the older of the two times means a ping goes out when either direction has
            // been quiet for the whole interval.
            long idle = now - Math.min(Network.getLastReadTime(), Network.getLastSendTime());
            long PING_INTERVAL = 24000;
            long delay;

            if (idle >= PING_INTERVAL) {
                keepAlive();
                delay = PING_INTERVAL;
            }
            else
                delay = PING_INTERVAL - idle;

            sendMessageDelayed(obtainMessage(Type.PING.ordinal()), delay);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what must be a Type ordinal posted by this class.
            Type type = Type.values()[msg.what];

            switch (type) {
                case CONNECT: {
                    NetworkUtils.INSTANCE.onConnected();
                    logInfo("CONNECT");
                    break;
                }
                case CONNECTING: {
                    NetworkUtils.INSTANCE.onConnecting();
                    logInfo("CONNECTING");
                    break;
                }
                case DISCONNECT: {
                    NetworkUtils.INSTANCE.onDisconnected();
                    logInfo("DISCONNECT");
                    break;
                }
                case READ: {
                    // Stamped before dispatch so the idle time in pingIfIdle counts from the last
                    // handled read.
                    lastReadTime = System.currentTimeMillis();
                    dispatchResponse((BaseMessage) msg.obj);
                    break;
                }
                case WRITTEN: {
                    // Write acknowledgement: runs the request's finish step on this thread.
                    Request.Callback.finish(Request.getCallback((Request) msg.obj));
                    break;
                }
                case PING: {
                    pingIfIdle();
                    break;
                }
                case MUST_UPGRADE: {
                    // No socket state is changed here; the reader thread has already returned.
                    App.refreshUi();
                    logInfo("MUST_UPGRADE");
                    break;
                }
                case AUTHORIZATION_ERROR: {
                    // A refused login shows the same disconnected state as a lost connection.
                    NetworkUtils.INSTANCE.onDisconnected();
                    logInfo("AUTHORIZATION ERROR");
                    break;
                }
                default: {
                    LogDispatcher.INSTANCE.logWarning("Unknown message in network handler: " + msg.toString(), "fatal");
                }
            }
        }

        /**
         * if event includes a sequence number, find the matching request on queue
         */
        public final void dispatchResponse(BaseMessage event) {
            // Matches a reply to its request and then hands every event, matched or not, to
            // App.onNetworkEvent. A sequence of -1 marks an event with no request. The callback's
            // onReply runs while the requestQueue lock is held, so it must not block or wait for
            // the writer.
            synchronized (requestQueue) {
                long sequence = event.getSequenceId();

                if (sequence != -1) {
                    // Every in-flight request holds a SequencedRequest, since the writer parks no
                    // other kind, so the cast inside cannot fail. The first match is removed and
                    // the loop stops at once, so the removal does not disturb iteration; a reply
                    // with no match is just passed on.
                    for (Request request: inFlightQueue)
                        if (((SequencedRequest) Request.getMessage(request)).getTimestamp() == sequence) {
                            Request.Callback.deliverReply(Request.getCallback(request), event);
                            inFlightQueue.remove(request);
                            break;
                        }
                }
            }

            // Called outside the lock, after any matching callback.
            App.onNetworkEvent(event);
        }
    }

    /**
     * Does nothing once a handler exists, so repeated calls start one reader only. The Handler
     * must exist before Reader2 starts because the reader posts to it; the first PING check
     * follows 24 s later and then repeats through pingIfIdle.
     */
    public static void startNetwork() {
        if (handler == null) {
            handler = new Handler();

            new Reader2();

            handler.sendMessageDelayed(handler.obtainMessage(Handler.Type.PING.ordinal()), 24000);
        }
    }

    public static Reader2 setReader(Reader2 reader) {
        return Network.reader = reader;
    }

    /**
     * Dropped silently when NetworkUtils reports no connection, like the other senders that check
     * isConnected; senders without the check queue the message regardless.
     */
    public static void sendAddresseeNotice(Addressee addressee) {
        if (NetworkUtils.INSTANCE.isConnected()) {

            IgnoredMessage notice = new IgnoredMessage();

            notice.ignored = toAddresseeProto(addressee);

            enqueueRequest(notice);
        }
    }

    /**
     * Wraps the single id and version pair in a one-element array on a GroupSessionUpdateRequest.
     */
    public static void sendUuidForList(UUID roomId, UUID roomVersion, Request.Callback callback) {
        UuidVersion uv = new UuidVersion();
        uv.uuid = newUuidProto(roomId);
        uv.version = newUuidProto(roomVersion);
        UuidVersion[] uvs = {uv};
        UuidVersionListRequest glup = new GroupSessionUpdateRequest();
        glup.setItems(uvs);
        enqueue(glup, callback);
    }

    /**
     * The boolean travels as timestamp 1 or 0.
     */
    public static void sendAddresseeFlag(Addressee addressee, boolean flag) {
        if (NetworkUtils.INSTANCE.isConnected()) {
            ConversationRequest conversation = new ConversationRequest();

            conversation.conversation = toAddresseeProto(addressee);
            conversation.setTimestamp(flag ? 1L : 0L);

            enqueueRequest(conversation);
        }
    }

    /**
     * The equipped flag goes in as timestamp 1 or 0, purchase time as userId, sku as roomId and
     * last-used time as sequence.
     */
    public static void sendSettings(ShopItem item, boolean equipped, Request.Callback callback) {
        EquipItemRequest equip = new EquipItemRequest();
        TimestampedMessage timestampedMessage = new TimestampedMessage();
        timestampedMessage.setTimestamp(equipped ? 1L : 0L);
        timestampedMessage.setUserId(item.getPurchaseTime());
        timestampedMessage.setRoomId(item.getSkuId());
        timestampedMessage.setSequence(item.getLastUsed());
        equip.item = timestampedMessage;
        enqueue(equip, callback);
    }

    public static void sendProfileRequest(Request.Callback callback) {
        enqueue(new UploadTokenRequest(), callback);
    }

    public static void sendSync(Request.Callback callback) {
        enqueue(new PoopFooter(), callback);
    }

    public static void sendStatusUpdate(Request.Callback callback) {
        enqueue(new SyncRequest(), callback);
    }

    public static void sendEmptyRequest(Request.Callback callback) {
        enqueue(new WalletRequest(), callback);
    }

    /**
     * Only queued while connected; carries the session id alone.
     */
    public static void sendSessionUpdate(App.PSession session) {
        if (NetworkUtils.INSTANCE.isConnected()) {
            PSessionIdRequest update = new PSessionIdRequest();

            update.psessionId = newUuidProto(session.sessionId);

            enqueueRequest(update);
        }
    }

    /**
     * Settings JSON is sent as UTF-8 bytes, and null settings leave the field unset. groupId fills
     * publicGroupId and roomId fills groupId.
     */
    public static void sendSessionCreate(UUID groupId, App.PSession session, UUID roomId, Request.Callback callback) {
        GameSettingsPacket update = new GameSettingsPacket();

        update.publicGroupId = newUuidProto(groupId);
        update.psessionId = newUuidProto(session.sessionId);
        update.groupId = newUuidProto(roomId);
        update.game = toSessionProto(session.gameType);
        JSONObject settings = session.settings;
        if (settings != null) {
            update.settings = settings.toString().getBytes(Charset.forName("UTF-8"));
        }

        enqueue(update, callback);
    }

    public static void ignorePSession(App.PSession session) {
        if (NetworkUtils.INSTANCE.isConnected()) {
            SessionOnlyPacket update = new SessionOnlyPacket();

            update.psessionId = newUuidProto(session.sessionId);

            enqueueRequest(update);
        }
    }

    public static void sendMemberPair(UUID roomId, UUID memberId, Request.Callback callback) {
        JoinTableRequest member = new JoinTableRequest();

        member.psessionId = newUuidProto(roomId);
        member.publicGroupId = newUuidProto(memberId);

        enqueue(member, callback);
    }

    public static void sendIdPairForListGroup(UUID first, UUID second, Request.Callback callback) {
        VersionedUserMessage pair = new VersionedUserMessage();

        pair.userId = newUuidProto(first);
        pair.version = newUuidProto(second);

        enqueue(pair, callback);
    }

    /**
     * Builds a MessageSendPacket from the chat message's addressee, creation time and text.
     */
    public static void sendDeliveryReceipt(ChatTextMessage textMessage, Request.Callback callback) {
        MessageSendPacket message = new MessageSendPacket();

        message.destination = toAddresseeProto(textMessage.getAddressee());
        message.setSendTime(textMessage.getCreatedTime());
        message.message = textMessage.getText();

        enqueue(message, callback);
    }

    /**
     * The provider enum's ordinal is sent as the version and the creation time as the sequence;
     * the label is set only for a non-null body.
     */
    public static void sendRichMessage(RichContentMessage message, Request.Callback callback) {
        DestinationMessage packet = new DestinationMessage();

        packet.destination = toAddresseeProto(message.getAddressee());
        packet.setSequence(message.getCreatedTime());
        packet.setVersion(message.getProviderId().ordinal());
        packet.providerToken = message.getProviderToken();
        if (message.getBody() != null) {
            packet.setLabel(message.getBody());
        }

        enqueue(packet, callback);
    }

    public static void sendUuidProto(VersionId proto, Request.Callback callback) {
        LevelsRequest version = new LevelsRequest();

        version.version = proto;

        enqueue(version, callback);
    }

    /**
     * The group id is optional and left unset when null.
     */
    public static void sendMonetizationData(String name, UUID groupId, Request.Callback callback) {
        GroupRenameEvent nameUpdate = new GroupRenameEvent();

        nameUpdate.setName(name);

        if (groupId != null)
            nameUpdate.setGroupId(newUuidProto(groupId));

        enqueue(nameUpdate, callback);
    }

    /**
     * A null updateItems sends the batch without an item holder. The version argument fills
     * groupId, and the groupId argument, when not null, fills the target user id.
     */
    public static void sendUpdateList(UUID version, UUID groupId, long from, TimestampRange[] updateItems, Request.Callback callback) {
        UpdateBatch updateBatch = new UpdateBatch();

        updateBatch.setFrom(from);

        if (updateItems != null) {
            ItemArrayMessage holder = new ItemArrayMessage();
            holder.setItems(updateItems);
            updateBatch.setItems(holder);
        }

        StateChangePacket update = new StateChangePacket();

        update.groupId = newUuidProto(version);
        update.newState = updateBatch;

        if (groupId != null)
            update.setTargetUserId(newUuidProto(groupId));

        enqueue(update, callback);
    }

    public static void sendListUpdate(ItemList data, Request.Callback callback) {
        PendingMessagesPacket packet = new PendingMessagesPacket();

        if (data != null)
            packet.setPendingMessages(data);

        enqueue(packet, callback);
    }

    /**
     * Purchase tokens that start with a fixed prefix are replaced by "inapp:" plus a new random
     * UUID and the subscription id, as in "inapp:<uuid>:<subscriptionId>"; other tokens are sent
     * unchanged. The log line afterwards carries only the package name and subscription id.
     */
    public static void sendObjectRequest(Purchase purchase, Request.Callback callback) {
        SubscriptionTokenMessage message = new SubscriptionTokenMessage();
        message.packageName = purchase.getPackageName();
        message.subscriptionId = purchase.getSubscriptionId();
        if (purchase.getPurchaseToken().startsWith("inapp:com.plato.android")) {
            message.token = String.format("inapp:%s:%s",
                    UUID.random().toString(),
                    purchase.getSubscriptionId());
        } else {
            message.token = purchase.getPurchaseToken();
        }

        enqueue(message, callback);
        String logString = "SubmitAndroidReceipt. Package: " + message.packageName + ", subscriptionID: " + message.subscriptionId;
        LogDispatcher.INSTANCE.logWarning(logString, "info");
    }

    public static void sendUserForResultList(String rawText, Request.Callback callback) {
        BelberixIdPacket request = new BelberixIdPacket();

        request.belberixId = rawText;

        enqueue(request, callback);
    }

    public static void sendGroupForList(String phone, Request.Callback callback) {
        BelberixIdRequest request = new BelberixIdRequest();

        request.belberixId = phone;

        enqueue(request, callback);
    }

    public static void sendGameGroupUpdate(String accountId, Request.Callback callback) {
        PlatoIdRequest2 request = new PlatoIdRequest2();

        request.platoId = accountId;

        enqueue(request, callback);
    }

    public static void sendStringForList(String code, Request.Callback callback) {
        CodePacket request = new CodePacket();

        request.code = code;

        enqueue(request, callback);
    }

    /**
     * Encoded as UTF-8; a null payload throws on getBytes.
     */
    public static void sendStringPayload(String payload, Request.Callback callback) {
        StringPayloadMessage message = new StringPayloadMessage();

        message.payload = payload.getBytes(Charset.forName("UTF-8"));

        enqueue(message, callback);
    }

    public static void sendInviteActionFollow(String email, Request.Callback callback) {
        EmailRequest request = new EmailRequest();

        request.email = email;

        enqueue(request, callback);
    }

    public static void sendItemNameUpdate(String newName, Request.Callback callback) {
        LoginCodeRequest code = new LoginCodeRequest();

        code.code = newName;

        enqueue(code, callback);
    }

    public static void sendUserProfileQuery(String text, Request.Callback callback) {
        TextNotice notice = new TextNotice();

        notice.setText(text);

        enqueue(notice, callback);
    }

    public static void sendGameGroup(String nickname, Request.Callback callback) {
        NicknameMessage message = new NicknameMessage();

        message.setName(nickname);

        enqueue(message, callback);
    }

    public static void sendItemForResultList(String name, Request.Callback callback) {
        NameRequest message = new NameRequest();

        message.setName(name);

        enqueue(message, callback);
    }

    /**
     * The text is wrapped in a new NameMessage set as the profile.
     */
    public static void sendUserProfile(String text, Request.Callback callback) {
        ProfileUpdate packet = new ProfileUpdate();

        (packet.profile = new NameMessage()).setName(text);

        enqueue(packet, callback);
    }

    public static void sendBytes(String token, Request.Callback callback) {
        TokenMessage message = new TokenMessage();

        message.token = token;

        enqueue(message, callback);
    }

    public static void sendRoomTextMessage(UUID who, String text, Request.Callback callback) {
        GroupTextRequest packet = new GroupTextRequest();

        packet.publicGroupId = newUuidProto(who);
        packet.text = text;

        enqueue(packet, callback);
    }

    public static void sendUuidList(UUID friendshipId, Request.Callback callback) {
        VersionRequest request = new VersionRequest();

        request.version = newUuidProto(friendshipId);

        enqueue(request, callback);
    }

    /**
     * A PoopEmptyMessage carrying only the given time.
     */
    public static void sendForResultTree(long now, Request.Callback callback) {
        TimedPacket request = new PoopEmptyMessage();

        request.setTimestamp2(now);

        enqueue(request, callback);
    }

    /**
     * Same packet as sendForResultTree plus a session id.
     */
    public static void sendUuidPairForResultList(long j, UUID receipt, Request.Callback callback) {
        TimedPacket request = new PoopEmptyMessage();

        request.setTimestamp2(j);

        request.setSessionId(newUuidProto(receipt));

        enqueue(request, callback);
    }

    public static void sendPSessionRequest(UUID uuid, Request.Callback callback) {
        SessionPacket session = new SessionPacket();

        session.psessionId = newUuidProto(uuid);

        enqueue(session, callback);
    }

    /**
     * Both overloads send a RemoveFriendRequest keyed by a single id; this one takes the id
     * directly.
     */
    public static void sendFriendRequest(UUID uuid, Request.Callback callback) {
        RemoveFriendRequest request = new RemoveFriendRequest();

        request.id = newUuidProto(uuid);

        enqueue(request, callback);
    }

    /**
     * Uses the invitation's addressee id.
     */
    public static void sendFriendRequest(FriendInvitationMessage message, Request.Callback callback) {
        RemoveFriendRequest request = new RemoveFriendRequest();

        request.id = newUuidProto(message.getAddressee().getId());

        enqueue(request, callback);
    }

    /**
     * Writes reconnectPending only; the reader passes false after acting on a pending reconnect.
     */
    public static boolean setConnectionEstablished(boolean set) {
        reconnectPending = set;
        return set;
    }

    /**
     * Only while connected; the writer keeps these SimpleEvent pings out of its logs.
     */
    public static void sendPing() {
        if (NetworkUtils.INSTANCE.isConnected()) {
            enqueueRequest(new SimpleEvent());
        }
    }

    public static void sendHeartbeat() {
        if (NetworkUtils.INSTANCE.isConnected()) {
            enqueueRequest(new AckMessage3());
        }
    }

    /**
     * Queued whether or not a connection exists.
     */
    public static void sendStatus() {
        enqueueRequest(new UuidListMessage2());
    }

    /**
     * The status enum's ordinal travels as the timestamp.
     */
    public static void sendConnectionStatus(NetworkUtils.Status status) {
        if (NetworkUtils.INSTANCE.isConnected()) {
            ConnectionStatusNotice statusMessage = new ConnectionStatusNotice();
            statusMessage.setTimestamp(status.ordinal());
            enqueueRequest(statusMessage);
        }
    }

    /**
     * Marks the socket disconnected and lets a background thread close it. With disconnected true,
     * queued requests and not-yet-run enqueue runnables are dropped first. With closeSocket true
     * the thread calls onSocketReconnected straight after closing, so the reader reconnects
     * without waiting; with false, disconnecting stays set and the reader idles until
     * onSocketReconnected is called.
     */
    public static void handleDisconnect(boolean closeSocket, boolean disconnected) {
        synchronized (requestQueue) {
            if (disconnected) {
                // inFlightQueue is left alone, so the reader's drainQueue still moves those
                // requests back after teardown.
                requestQueue.clear();
                resetExecutor();
            }

            socketDisconnected = true;

            Thread backgroundThread = new Thread(() -> {
                // Checked on the new thread: if a disconnect is already under way, only the log
                // line runs.
                if (socketDisconnected && !disconnecting) {
                    disconnecting = true;
                    reader.closeSocket();

                    if (closeSocket) {
                        onSocketReconnected();
                    }
                }
                logInfo("socket disconnected");
            });
            backgroundThread.start();
        }
    }

    public static void sendUuid(UUID version, Request.Callback callback) {
        VersionMessage request = new VersionMessage();

        request.version = newUuidProto(version);

        enqueue(request, callback);
    }

    /**
     * Only queued while connected; otherwise the callback is never called.
     */
    public static void sendUuidToServerRequest(UUID groupID, Request.Callback callback) {
        if (NetworkUtils.INSTANCE.isConnected()) {
            GroupRequestPacket uuidQuery = new GroupRequestPacket();

            uuidQuery.groupId = newUuidProto(groupID);

            enqueue(uuidQuery, callback);
        }
    }

    public static void sendMonetization(UUID whoId, Request.Callback callback) {
        VersionPacket fetch = new VersionPacket();

        fetch.version = newUuidProto(whoId);

        enqueue(fetch, callback);
    }

    public static void sendUuidNotice(UUID id) {
        if (NetworkUtils.INSTANCE.isConnected()) {
            AbstractIdPacket notice = new UnfollowGroupRequest();

            notice.id = newUuidProto(id);

            enqueueRequest(notice);
        }
    }

    /**
     * Only queued while connected.
     */
    public static void sendUuidTimestamps(UUID conversationId, long from, long to, Request.Callback callback) {
        if (NetworkUtils.INSTANCE.isConnected()) {
            HistoryRequest request = new HistoryRequest();

            request.conversationId = newUuidProto(conversationId);
            request.setFrom(from);
            request.setTo(to);

            enqueue(request, callback);
        }
    }

    /**
     * acl may be null here and yields a null GroupAcl; the Alt variant below calls toAcl directly
     * and needs a non-null acl.
     */
    public static void sendReceiptForUuid(UUID whereId, String name, String label, String note, MembershipPolicySet acl, Request.Callback callback) {
        GroupInfo groupInfo = new GroupInfo();

        GroupAcl groupAcl = acl != null ? acl.toAcl() : null;

        groupInfo.name = name;
        groupInfo.setLabel(label);
        groupInfo.setNote(note);
        groupInfo.setAcl(groupAcl);

        NewDefinitionMessage definition = new NewDefinitionMessage();

        definition.groupId = newUuidProto(whereId);
        definition.newDefinition = groupInfo;

        enqueue(definition, callback);
    }

    /**
     * Same GroupInfo as sendReceiptForUuid, sent in a DefinitionPacket; acl must not be null.
     */
    public static void sendReceiptForUuidAlt(UUID locationId, String name, String label, String note, MembershipPolicySet acl, Request.Callback callback) {
        GroupInfo groupInfo = new GroupInfo();

        GroupAcl groupAcl = acl.toAcl();

        groupInfo.name = name;
        groupInfo.setLabel(label);
        groupInfo.setNote(note);
        groupInfo.setAcl(groupAcl);

        DefinitionPacket d = new DefinitionPacket();

        d.groupId = newUuidProto(locationId);
        d.definition = groupInfo;

        enqueue(d, callback);
    }

    public static void sendNamedUuid(String definition, UUID version, Request.Callback callback) {
        PoolVersionMessage versionedId = new PoolVersionMessage();

        versionedId.poolId = definition;
        versionedId.version = newUuidProto(version);

        enqueue(versionedId, callback);
    }

    /**
     * The requestee's id and the session's game type form the MessageNotice.
     */
    public static void sendUserForResultTree(Individual requestee, App.PSession uriInfo, String plain, Request.Callback callback) {
        MessageNotice request = new MessageNotice();

        request.user = newUuidProto(requestee.getId());
        request.game = toSessionProto(uriInfo.gameType);

        request.setMessage(plain);

        enqueue(request, callback);
    }

    public static void sendUuidToServerList(UUID requestee, GameType uriInfo, String plain, Request.Callback callback) {
        MessageNotice request = new MessageNotice();

        request.user = newUuidProto(requestee);
        request.game = toSessionProto(uriInfo);

        request.setMessage(plain);

        enqueue(request, callback);
    }

    public static void sendUuidAndUser(UUID client_instance, UUID local_address, Request.Callback callback) {
        UserIdRequest instance = new UserIdRequest();

        instance.groupId = newUuidProto(client_instance);
        instance.userId = newUuidProto(local_address);

        enqueue(instance, callback);
    }

    /**
     * The name and time are nested in a ClientStatus inside a ProjectionNotice.
     */
    public static void sendStringAndLongForList(String name, long timestamp, Request.Callback callback) {
        ClientStatus versionProto = new ClientStatus();

        versionProto.setName(name);

        versionProto.setRetrievedAt(timestamp);

        ProjectionNotice marshalUuid = new ProjectionNotice();
        marshalUuid.setProjection(versionProto);
        enqueue(marshalUuid, callback);
    }

    /**
     * Game and settings are added only when the invitation has a session, and settings only when
     * that session has them.
     */
    public static void sendUserUpdate(PSessionInvitationMessage update, Request.Callback callback) {
        SessionJoinPacket userInfo = new SessionJoinPacket();

        userInfo.destination = toAddresseeProto(update.getAddressee());
        userInfo.psessionId = newUuidProto(update.getSessionId());
        userInfo.setTimestamp5(update.getCreatedTime());

        if (update.getSession() != null) {
            userInfo.game = toSessionProto(update.getSession().gameType);
            if (update.getSession().settings != null) {
                userInfo.settings = update.getSession().settings.toString().getBytes(Charset.forName("UTF-8"));
            }
        }

        enqueue(userInfo, callback);
    }

    public static void sendTemplateUpdate(AcceptanceMessage update, Request.Callback callback) {
        SessionFlagMessage response = new SessionFlagMessage();

        response.psessionId = newUuidProto(update.getSessionId());
        response.setEnabled(update.isAccepted());

        enqueue(response, callback);
    }

    public static void sendOrderUpdate(GroupInvitationMessage update, Request.Callback callback) {
        InviteMessage invite = new InviteMessage();

        invite.invitee = newUuidProto(update.getInvitee().getId());
        invite.groupId = newUuidProto(update.getAddressee().getId());

        invite.setTimestamp3(update.getCreatedTime());

        enqueue(invite, callback);
    }

    public static void sendChatState(FriendInviteResponse update, Request.Callback callback) {
        KipMessage kip = new KipMessage();
        kip.kipDwordy = newUuidProto(update.getAddressee().getId());
        kip.setTimestamp4(update.getCreatedTime());
        kip.setFlag(update.getAccepted());
        enqueue(kip, callback);
    }

    public static void sendGroupInfo(GroupInvitationResponseMessage update, Request.Callback callback) {
        GroupInviteReply reply = new GroupInviteReply();

        reply.target = toAddresseeProto(update.getInvitee());

        reply.setSentTime(update.getCreatedTime());
        reply.setFlag(update.getResponse());

        enqueue(reply, callback);
    }

    public static void sendGroupUpdate(Group group, Request.Callback callback) {
        GroupIdPacket packet = new GroupIdPacket();

        packet.groupId = newUuidProto(group.getId());

        enqueue(packet, callback);
    }

    /**
     * The role number is stored through setExpiry.
     */
    public static void sendAddresseeUpdateFollows(Group group, Individual individual, int role, Request.Callback callback) {
        GroupMemberMessage member = new GroupMemberMessage();

        member.group = newUuidProto(group.getId());
        member.who = newUuidProto(individual.getId());
        member.setExpiry(role);

        enqueue(member, callback);
    }

    /**
     * Accept, decline and cancel send the same id-only shape and differ in packet type; acceptance
     * uses SequencedMessage.
     */
    public static void acceptUser(Individual individual, Request.Callback callback) {
        AbstractIdPacket request = new SequencedMessage();
        request.id = newUuidProto(individual.getId());
        enqueue(request, callback);
    }

    public static void declineUser(Individual individual, Request.Callback callback) {
        AbstractIdPacket request = new DeclineRequest();
        request.id = newUuidProto(individual.getId());
        enqueue(request, callback);
    }

    public static void cancelUser(Individual individual, Request.Callback callback) {
        AbstractIdPacket request = new CancelRequest();
        request.id = newUuidProto(individual.getId());
        enqueue(request, callback);
    }

    /**
     * Sent without a reply callback.
     */
    public static void sendTyping(Individual individual, int type, long timestamp, BasePoopEvent context) {
        TypingNotice update = new TypingNotice();
        update.userId = newUuidProto(individual.getId());
        update.setTimestamp(timestamp);
        update.setType(type);
        update.setContext(context);
        enqueueRequest(update);
    }

    /**
     * data must not be null; type goes through setDeadline and timestamp through setSequence.
     */
    public static void sendJsonPayload(UUID target, JSONObject data, int type, long timestamp, Request.Callback callback) {
        MoveRequest packet = new MoveRequest();
        packet.psessionId = newUuidProto(target);
        packet.move = data.toString().getBytes(Charset.forName("UTF-8"));
        packet.setSequence(timestamp);
        packet.setDeadline(type);
        enqueue(packet, callback);
    }

    public static void sendFollowPool(Conversation pool, Request.Callback callback) {
        PoolRequest request = new PoolRequest();
        request.poolId = pool.getId();
        enqueue(request, callback);
    }

    public static void sendPayload(Conversation pool, Request.Callback callback) {
        PoolRequest2 request = new PoolRequest2();
        request.poolId = pool.getId();
        enqueue(request, callback);
    }

    /**
     * No callback, unlike sendFollowPool and sendPayload.
     */
    public static void sendPayloadNoCallback(Conversation pool) {
        ClosePoolRequest notice = new ClosePoolRequest();
        notice.poolId = pool.getId();
        enqueueRequest(notice);
    }

    /**
     * value fills timestamp6 and timestamp fills the deadline.
     */
    public static void sendPlaygroupInvitationWithDetails(String name, int value, UUID sessionId, String data, IdList details, int timestamp, Request.Callback callback) {
        GameVersionMessage packet = new GameVersionMessage();
        packet.gameId = name;
        packet.setTimestamp6(value);
        packet.version = newUuidProto(sessionId);
        packet.setLabel(data);
        packet.setUuids(details);
        packet.setDeadline(timestamp);
        enqueue(packet, callback);
    }

    /**
     * The official account is never sent; an Individual goes out as a Handshake with id and
     * version, any other addressee as a GroupVersion.
     */
    public static void sendAddresseeUpdate(Addressee addressee) {
        if (addressee instanceof Individual) {
            if (addressee.equals(App.officialAccount)) {
                return;
            }

            Handshake user = new Handshake();

            user.who = newUuidProto(addressee.getId());
            user.version = newUuidProto(addressee.getVersion());
            enqueueRequest(user);
        } else {
            GroupVersion group = new GroupVersion();

            group.groupId = newUuidProto(addressee.getId());
            group.version = newUuidProto(addressee.getVersion());

            enqueueRequest(group);
        }
    }

    /**
     * Only while connected; settings must not be null because they are serialized to UTF-8 bytes.
     */
    public static void sendGameQuery(UUID psessionId, GameType gameType, JSONObject settings, Group addressee, Request.Callback callback) {
        if (NetworkUtils.INSTANCE.isConnected()) {
            SessionGameRequest sessionGame = new SessionGameRequest();
            sessionGame.setPsessionId(newUuidProto(psessionId));
            sessionGame.setSettings(settings.toString().getBytes(StandardCharsets.UTF_8));
            sessionGame.setGame(toSessionProto(gameType));
            Addressed addressedAddressee = new Addressed();
            addressedAddressee.setAddressee(toAddresseeProto(addressee));
            sessionGame.setGameContext(addressedAddressee);
            enqueue(sessionGame, callback);
        }
    }

    public static void sendUuidRequestForSettings(UUID psessionId, Request.Callback callback) {
        PsessionIdMessage join = new PsessionIdMessage();
        join.psessionId = newUuidProto(psessionId);
        enqueue(join, callback);
    }

    /**
     * Connected-only watch notice with the addressee and its version; the two-argument overload
     * below sends a profile list instead.
     */
    public static void sendAddressee(Addressee addressee) {
        if (NetworkUtils.INSTANCE.isConnected()) {
            WatchedProfileMessage recipient = new WatchedProfileMessage();
            recipient.watched = toAddresseeProto(addressee);
            recipient.profileVersion = newUuidProto(addressee.getVersion());
            enqueueRequest(recipient);
        }
    }

    public static void sendAddresseeRequest(Addressee addressee, Request.Callback callback) {
        RecipientMessage recipient = new RecipientMessage();
        recipient.who = toAddresseeProto(addressee);
        enqueue(recipient, callback);
    }

    public static void sendAddresseeForList(Addressee addressee, Request.Callback callback) {
        WhisperPacket query = new WhisperPacket();
        query.who = toAddresseeProto(addressee);
        enqueue(query, callback);
    }

    public static void sendAddressee(Addressee addressee, Request.Callback callback) {
        sendAddressee(Collections.singletonList(addressee), callback);
    }

    /**
     * toProfileArray may filter out every entry, and the empty array is still queued.
     */
    public static void sendAddressee(List<Addressee> addressees, Request.Callback callback) {
        PoopEventList update = new PoopEventList();
        update.setItems(toProfileArray(addressees));
        enqueue(update, callback);
    }

    /**
     * Only the id is set; an Individual becomes EmptyMessage and any other addressee GroupMessage.
     */
    public static BasePoopEvent toAddresseeProto(Addressee addressee) {
        BasePoopEvent recipient;

        if (addressee instanceof Individual) {
            recipient = new EmptyMessage();
        } else {
            recipient = new GroupMessage();
        }

        recipient.id = newUuidProto(addressee.getId());

        return recipient;
    }

    /**
     * Carries the game type's id, with its protocol version in the timestamp field.
     */
    public static IdTimestampMessage toSessionProto(GameType gameType) {
        IdTimestampMessage proto = new IdTimestampMessage();
        proto.id = gameType.getId();
        proto.setTimestamp(gameType.getProtocolVersion());
        return proto;
    }

    /**
     * Skips the official and bot accounts and reports and drops any non-Individual. Example:
     * [individual A, group G, bot account] gives a one-element array for A. Version fills
     * otherUserId and id fills userId.
     */
    public static UserIdentity[] toProfileArray(List<Addressee> addressees) {
        List<UserIdentity> profileArray = new ArrayList<>();
        for (Addressee a: addressees) {
            if (a.equals(App.officialAccount) || a.equals(App.botAccount)) {
                continue;
            }

            if (a instanceof Individual) {
                UserIdentity protoProfile = new UserIdentity();
                protoProfile.setOtherUserId(newUuidProto(a.getVersion()));
                protoProfile.setUserId(newUuidProto(a.getId()));
                profileArray.add(protoProfile);
            } else {
                ExceptionUtils.INSTANCE.reportError( "Attempt to get profile for non-Individual: " + a.getId().toString());
            }
        }
        return profileArray.toArray(new UserIdentity[0]);
    }

    public static VersionId toUuidProto(UUID uuid) {
        return newUuidProto(uuid);
    }

    /**
     * Splits the UUID into its lower and upper halves as minor and major; a null uuid throws.
     */
    public static VersionId newUuidProto(UUID uuid) {
        VersionId version = new VersionId();

        version.setMinor(uuid.lower);
        version.setMajor(uuid.upper);

        return version;
    }

    /**
     * Gives the message a plain Callback because the WRITTEN step calls finish on it and a null
     * callback would throw there.
     */
    public static void enqueueRequest(AbstractPoopMessage m) {
        enqueue(m, new Request.Callback());
    }

    /**
     * lastSendTime is stamped when enqueue is called, before the message is written, and
     * pingIfIdle counts that as sending. The add itself runs on the executor under the
     * requestQueue lock and notifies a waiting writer. A rejected runnable is logged and its
     * request is lost.
     */
    public static void enqueue(AbstractPoopMessage m, final Request.Callback callback) {

        lastSendTime = System.currentTimeMillis();

        Runnable enqueueRunnable = () -> {
            synchronized (requestQueue) {
                requestQueue.add(new Request(m, callback));
                requestQueue.notify();
            }
        };

        try {
            executor.execute(enqueueRunnable);
        } catch (RejectedExecutionException e) {
            LogDispatcher.INSTANCE.logError(e, "Exception while adding request to send");
        }
    }

    public static void reportError(Throwable e) {
        AppLogger.INSTANCE.logThrowable(e);
    }
    /**
     * Informational messages go out at warning level.
     */
    public static void logInfo(String msg) {
        AppLogger.INSTANCE.logWarning(msg);
    }
    public static void logError(Throwable e) {
        reportError(e);
    }

    /**
     * Pairs a message with its callback; toString prints the message for logs.
     */
    public static class Request {
        public AbstractPoopMessage message;
        public Callback callback;

        public Request(AbstractPoopMessage message, Callback callback) {
            this.message = message;
            this.callback = callback;
        }

        public static Callback getCallback(Request request) {
            return request.callback;
        }

        public static AbstractPoopMessage getMessage(Request request) {
            return request.message;
        }

        @Override
        public String toString() {
            return DebugObject.toDebugString(message);
        }

        /**
         * Per-request steps: finish runs on the Handler when the message is written, deliverReply
         * only when a reply with its sequence number arrives, which can happen only for
         * SequencedRequest messages. Subclasses override onReply and onFinished.
         */
        public static class Callback {
            public NetworkDelayTracker trace;

            /**
             * Method together with handleReply allows us to track time delay
             */
            public static void finish(Callback m) {
                m.finishTracing();
            }

            /**
             * Calls the tracker's logDelay, if a trace is set, before onReply.
             */
            public final void handleReply(BaseMessage event) {
                if (trace != null) {
                    trace.logDelay();
                }
                onReply(event);
            }

            public static void deliverReply(Callback m, BaseMessage reply) {
                m.handleReply(reply);
            }

            /**
             * Calls the tracker's startTracking, if a trace is set, then onFinished.
             */
            public final void finishTracing() {
                if (trace != null) {
                    trace.startTracking();
                }
                onFinished();
            }

            /**
             * Returns this so a trace can be chained onto a new callback, as the handshake does.
             */
            public final Callback withTrace(String name) {
                trace = new NetworkDelayTracker(name);
                return this;

            }

            /**
             * Same as withTrace, with a timeout passed to the tracker.
             */
            public final Callback withTimedTrace(String name, int timeout) {
                trace = new NetworkDelayTracker(name, timeout);
                return this;
            }

            public void onReply(BaseMessage event) {
            }

            public void onFinished() {
                // called once the request has been written, whether or not we receive a reply
            }
        }
    }
}
