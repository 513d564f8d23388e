/*
 * Keeps process-wide static state for the signed-in user (the current individual, open game views,
 * in-memory game sessions, conversations, favorite addressees, connection flags, server URIs and
 * the server clock offset) and routes every incoming network message through onNetworkEvent to the
 * manager or view that handles its type. Connection callbacks (onConnected, onConnecting,
 * onDisconnected) replay the session updates and addressee registrations kept here and refresh the
 * activity when one is attached. prepareConversations restores stored data at startup, createGame
 * and reinviteSession start games, and a Timer chain posts the bot's welcome messages. The nested
 * PSession is one game session, saved by writeObjectData and restored by readSession in the same
 * field order. Many paths read App.me without a null check, so it has to be set before they run.
 */
package com.belberix;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.perf.metrics.Trace;
import com.plato.android.R;
import com.belberix.addressee.Addressee;
import com.belberix.addressee.Group;
import com.belberix.addressee.Individual;
import com.belberix.addressee.PlatoBot;
import com.belberix.addressee.PlatoOfficial;
import com.belberix.conversations.ActiveConversations;
import com.belberix.enemies.BlockedUserUtils;
import com.belberix.event.EventObservable;
import com.belberix.friends.FriendUtils;
import com.belberix.game.discoverable.DiscoverableGamesManager;
import com.belberix.game.type.GameTypeManager;
import com.belberix.iap.Catalog;
import com.belberix.iap.Inventory;
import com.belberix.iap.UserEffectsCollection;
import com.belberix.levels.LevelThread;
import com.belberix.messages.Message;
import com.belberix.messages.MessageManager;
import com.belberix.network.Network;
import com.belberix.network.NetworkUtils;
import com.belberix.realm.RealmData;
import com.belberix.rooms.GroupManager;
import com.belberix.rooms.PrivateGroup;
import com.belberix.rooms.PublicGroup;
import com.belberix.ui.full.MainActivity;
import com.belberix.utils.DeveloperTools;
import com.belberix.utils.PlatoBotService;
import com.belberix.utils.PopupUtils;
import com.belberix.utils.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import plato.lib.common.UUID;

import unnamed.ActivesCountDeliverable;
import unnamed.AddressedMessage;
import unnamed.AppLogger;
import unnamed.AuthToken;
import unnamed.BasePoopEvent;
import unnamed.CatalogDownloader;
import unnamed.CatalogPack;
import unnamed.Conversation;
import unnamed.DevSettings;
import unnamed.EntriesMessage;
import unnamed.EntryListMessage;
import unnamed.EventPayload;
import unnamed.EventTracker;
import unnamed.FcmTokenManager;
import unnamed.GameListPacket;
import unnamed.GameListResponse;
import unnamed.GameListStore;
import unnamed.GameMessage;
import unnamed.GameSessionPacket;
import unnamed.GameType;
import unnamed.GameTypeDownloader;
import unnamed.GroupMemberTypeChangeMessage;
import unnamed.GroupMembersPacket;
import unnamed.GroupsAsyncDB;
import unnamed.EventWrapper;
import unnamed.ExtraMessage40;
import unnamed.ExtraMessage67;
import unnamed.PublicGroupTablesMessage;
import unnamed.ItemListPayload;
import unnamed.ItemsPacket;
import unnamed.ListMessage;
import unnamed.LogDispatcher;
import unnamed.MessageBucket;
import unnamed.MessageDialog;
import unnamed.NamedRequest;
import unnamed.NewUserReminderConfig;
import unnamed.PerfTracer;
import unnamed.PlayerSessionJoin;
import unnamed.BaseMessage;
import unnamed.PoolIdMessage;
import unnamed.PoolIdPacket;
import unnamed.PoolList;
import unnamed.PoolRepository;
import unnamed.PresencePacket;
import unnamed.PrivateGroupStatusPacket;
import unnamed.ProfanityListLoader;
import unnamed.ProfileMessage;
import unnamed.PSessionInvitationMessage;
import unnamed.PSessionsUpdateDeliverable;
import unnamed.PsessionMoveMessage;
import unnamed.PublicGroupRegistry;
import unnamed.PublicGroupDao;
import unnamed.NewUserIdMessage;
import io.realm.Realm;
import unnamed.RemoteConfigManager;
import unnamed.RoomUpdate;
import unnamed.SeatList;
import unnamed.ExtraMessage73;
import unnamed.TimestampMessage;
import unnamed.SessionIdentityMessage;
import unnamed.SessionPayloadMessage;
import unnamed.SessionStateMessage;
import unnamed.SessionUserMessage;
import unnamed.SessionSettings;
import unnamed.StatusMessage;
import unnamed.StreamCloser;
import unnamed.ChatTextMessage;
import unnamed.GroupTextPacket;
import unnamed.TextPayload;
import unnamed.MoveUpdatePacket;
import unnamed.TokenLoginMessage;
import unnamed.SessionToken;
import unnamed.TimeRange;
import kotlin.Unit;
import unnamed.UploadUrisPacket;
import unnamed.GroupProfileUpdatePacket;
import unnamed.UserProfilePacket;
import unnamed.UuidListMessage;
import unnamed.UuidMessage;
import unnamed.VersionId;
import unnamed.VersionedEntries;
import unnamed.VersionedMessage;
import unnamed.TransferRequest;
import unnamed.VersionedItemsEvent;
import unnamed.WhoGroupMessage;

public class App {

    /**
     * Current user; replaced on a NewUserIdMessage and in onIndividualsUpdated when an updated
     * profile has the same id.
     */
    public static Individual me;
    /**
     * Holds 16 until applyLoginInfo or a NewUserIdMessage event replaces it.
     */
    public static int maxPlayers = 16;
    /**
     * Set only by applyLoginInfo, from the value passed at login.
     */
    public static long serverTime;

    /**
     * Weak, so an attached activity can still be garbage collected; every use calls get() and
     * skips the UI step when it returns null.
     */
    public static WeakReference<MainActivity> activityRef = new WeakReference<>(null);
    /**
     * Must be assigned before getFileProviderAuthority is called, which dereferences it.
     */
    public static Context context;
    /**
     * Open game views keyed by session id; the LinkedHashMap makes iteration follow insertion
     * order, and activeGameViews names the very same map object, so a change through either name
     * shows in both.
     */
    public static final HashMap<UUID, GameView> gameViews = new LinkedHashMap<>();
    public static final HashMap<UUID, GameView> activeGameViews = gameViews;

    /**
     * Addressees registered with the server through addConnection; onConnected re-sends each one
     * after a reconnect, with its enabled flag when set.
     */
    public static HashMap<Addressee, ConnectionState> connectionStates = new HashMap<>();
    /**
     * Ordered set rebuilt or extended by VersionedMessage events; insertion order is kept for
     * iteration.
     */
    public static LinkedHashSet<Addressee> favoriteAddressees = new LinkedHashSet<>();
    /**
     * Version of the last VersionedMessage applied to favoriteAddressees.
     */
    public static UUID rootId = new UUID();

    /**
     * Replaced by the copy read from file "e" in prepareConversations, and updated and rewritten
     * to that file on an UploadUrisPacket.
     */
    public static Environment environment = new Environment();

    public static ActiveConversations activeConversations = new ActiveConversations();
    /**
     * In-memory game sessions keyed by session id; a ConcurrentHashMap, so puts and removes from
     * different threads do not corrupt it. activePSessions is an alias of the same map.
     */
    public static final ConcurrentHashMap<UUID, PSession> sessions = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<UUID, PSession> activePSessions = sessions;

    /**
     * Replaced by the message list prepareConversations loads for the current user.
     */
    public static ArrayList<Message> pendingMessages = new ArrayList<>();

    /**
     * Until a TimestampMessage arrives, serverNow() returns the device wall clock. For example,
     * with wall clock 1,000,000 ms and elapsedRealtime 400,000 ms, the offset is 600,000.
     */
    public static long serverTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    /**
     * Receives the messages read by loadMessages.
     */
    public interface MessageCallback {
        void onMessagesLoaded(ArrayList<Message> messages);
    }

    /**
     * The bot and official accounts are single shared instances; botAccount and officialAccount
     * are aliases of them.
     */
    public static final Individual platoBot = new PlatoBot();
    public static final Individual platoOfficial = new PlatoOfficial();
    public static final Individual botAccount = platoBot;
    public static final Individual officialAccount = platoOfficial;

    /**
     * Called from inside the bot timer task to schedule the next welcome message in the chain.
     */
    public static void rescheduleBotMessage() {
        scheduleBotMessage();
    }

    /**
     * Only GameMessage entries are touched: each gets the in-memory session for its id, or the
     * stored copy from LocalData.readPSession when the map has none.
     */
    public static void attachSessions(ArrayList<Message> localMessages) {
        for (Message message : localMessages) {
            if (message instanceof GameMessage) {
                GameMessage gm = (GameMessage) message;
                UUID sessionId = gm.getSessionId();
                PSession psession = sessions.get(sessionId);
                if (psession == null) {
                    psession = LocalData.readPSession(sessionId);
                }
                gm.setSession(psession);
            }
        }
    }

    /**
     * elapsedRealtime counts steadily from boot, so changing the device wall clock does not move
     * this value; only a new serverTimeOffset does. With offset 4,600,000 and elapsedRealtime
     * 401,000 it returns 5,001,000.
     */
    public static long serverNow() {
        return SystemClock.elapsedRealtime() + serverTimeOffset;
    }

    /**
     * Starts the network, then the profanity list loader, then hands the user id to AppsFlyer.
     */
    public static void initNetworkComponents() {
        Trace trace = PerfTracer.startTrace("App.initNetworkComponents");

        Network.startNetwork();

        // An AsyncTask can be executed only once, so the PENDING check keeps a second call from
        // throwing IllegalStateException.
        if (initTask.getStatus() == AsyncTask.Status.PENDING) {
            initTask.execute(new Unit[0]);
        }

        // With no current user the AppsFlyer id is left unset and a warning is logged instead.
        if (me != null) {
            AppsFlyerLib.getInstance().setCustomerUserId(me.getId().toString());
        } else {
            LogDispatcher.INSTANCE.logWarning("NullPointerException, App.Me in App.initNetworkComponents", "error");
        }

        trace.stop();
    }

    public static void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Resets the stored versions of groups, catalog, user effects and pools, wipes the local
     * database and level data, and clears conversations, sessions and game views in memory. The
     * activity refresh runs after the clearing so its views show the empty state; the network is
     * then disconnected through handleDisconnect(true, true), and the billing inventory is
     * refreshed last. Called when a NewUserIdMessage switches the user.
     */
    public static void clearAllData() {
        GroupManager.INSTANCE.resetGroupsVersion();

        Catalog.INSTANCE.clearCatalog();
        Inventory.INSTANCE.reset();

        UserEffectsCollection.Companion.resetCatalogVersion();

        LocalData.resetDatabase();

        LevelThread.Companion.reset();

        PoolRepository.INSTANCE.resetRevision();

        activeConversations.clear();

        sessions.clear();
        gameViews.clear();

        if (activityRef.get() != null) {
            activityRef.get().refreshAllViews();
        }

        Network.handleDisconnect(true, true);

        if (activityRef.get() != null) {
            activityRef.get().refreshBillingInventory();
        }
    }

    /**
     * On reconnect, re-sends the state the server has to know about again, then fetches remote
     * config.
     */
    public static void onConnected() {
        DeveloperTools.INSTANCE.logConsoleMessage("CONNECT<br>\n");
        // Only views whose game has finished loading send their session update.
        for (GameView gv : gameViews.values())
            if (gv.gameLoaded)
                Network.sendSessionUpdate(gv.session);

        for (Addressee recipient : connectionStates.keySet()) {
            Network.sendAddressee(recipient);
            // get() cannot return null here because addConnection is the only place that stores
            // entries, and it always stores a new ConnectionState.
            if (connectionStates.get(recipient).enabled) {
                Network.sendAddresseeFlag(recipient, true);
            }
        }

        if (activityRef.get() != null) {
            activityRef.get().refreshNetworkStatus();
        }

        RemoteConfigManager.INSTANCE.fetchRemoteConfig();
    }

    /**
     * Only logs and refreshes the status shown by the activity.
     */
    public static void onConnecting() {
        DeveloperTools.INSTANCE.logConsoleMessage("CONNECTING<br>\n");

        if (activityRef.get() != null) {
            activityRef.get().refreshNetworkStatus();
        }
    }

    /**
     * Only logs and refreshes the status shown by the activity.
     */
    public static void onDisconnected() {
        DeveloperTools.INSTANCE.logConsoleMessage("DISCONNECT<br>\n");

        if (activityRef.get() != null) {
            activityRef.get().refreshNetworkStatus();
        }
    }

    /**
     * First refreshes the game type of every session already in memory, then asks SQLiteThread for
     * the active sessions; its callback merges them and dispatches PSESSIONS_UPDATE with that
     * list.
     */
    public static void reloadSessions() {
        for (PSession session : sessions.values())
            session.refreshGameType();

        SQLiteThread.INSTANCE.loadActivePSessions((pSessions, keep) -> {
            applySessionUpdates(pSessions, keep);
            EventObservable.INSTANCE.dispatchEvent(EventObservable.Event.PSESSIONS_UPDATE, new PSessionsUpdateDeliverable(pSessions));
            return Unit.INSTANCE;
        });

        // Requested right after the load is queued, not from the load's callback.
        if (activityRef.get() != null) {
            activityRef.get().refreshFragmentsOnUi();
        }
    }

    /**
     * Despite its name, shows the must-update dialog when an activity is attached.
     */
    public static void refreshUi() {
        if (activityRef.get() != null) {
            activityRef.get().showMustUpdateDialog();
        }
    }

    /**
     * Runs after the NamedRequest login profile is applied. Both new-user branches mark the
     * reminder dismissed; the third only logs.
     */
    public static void handleUserCheck() {
        if (LocalData.fromPreferences) {
            AppLogger.INSTANCE.logDebug("LD = alreadyExist: Not a new User");
            NewUserReminderConfig.INSTANCE.markDismissed();
        } else if (NewUserReminderConfig.INSTANCE.shouldShow()) {
            AppLogger.INSTANCE.logDebug("New User");
            NewUserReminderConfig.INSTANCE.markDismissed();
        } else {
            AppLogger.INSTANCE.logDebug("!check: Not a new User");
        }

        // The active flag keeps a second login from starting a second timer chain;
        // scheduleBotMessage clears it when it finds no activity, so a later call can restart the
        // chain.
        if (!PlatoBotService.INSTANCE.isBotActive()) {
            PlatoBotService.INSTANCE.setBotActive(true);
            scheduleBotMessage();
        }

        FcmTokenManager.INSTANCE.logToken();
    }

    /**
     * Startup restore: environment URIs from file "e", resend of unsent messages, pools, public
     * groups, stored conversations and sessions, then the current user's messages.
     */
    public static void prepareConversations() {
        Trace trace = PerfTracer.startTrace("App.prepareConversations");

        // The current environment is passed as the fallback value for when the file cannot be
        // read.
        environment = (Environment) StreamCloser.INSTANCE.readFromFile(LocalData.filesDir, "e", Environment.class, environment);

        // Each message still marked unreceived in the database is sent again through NetworkUtils.
        SQLiteThread.INSTANCE.loadUnreceivedMessages((unreceived) -> {
            for (Message message : unreceived) {
                NetworkUtils.INSTANCE.sendMessage(activityRef.get(), message);
            }
            return Unit.INSTANCE;
        });

        PoolRepository.INSTANCE.requestPoolsRead();

        GroupManager.INSTANCE.loadPublicGroups();

        // The callback merges the stored sessions and refreshes conversations, groups and the game
        // hub only while the activity exists and is not finishing.
        SQLiteThread.INSTANCE.prepareConversations((pSessions, keep) -> {
            applySessionUpdates(pSessions, keep);

            MainActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.refreshConversations();
                activity.refreshGroups();
                activity.refreshGameHubDefault();
            }
            return Unit.INSTANCE;
        });

        // Long.MAX_VALUE is the largest possible last-message bound. The list is replaced and the
        // view refreshed only when the new or the old list is non-empty, so an empty load over an
        // empty list triggers nothing.
        loadMessages(messages -> {
            if (messages.size() > 0 || pendingMessages.size() > 0) {
                pendingMessages = messages;
                refreshMainView();
            }
        }, me, Long.MAX_VALUE, false);

        trace.stop();
    }

    /**
     * Passes null as the event to the activity's game hub refresh.
     */
    public static void refreshMainView() {
        showPopup(null);
    }

    /**
     * Reuses the session's own settings object after removing its "_mm" key; that removal changes
     * session.settings itself. Without stored settings the game type's default JSON is used.
     */
    public static void reinviteSession(final PSession session, final Addressee recipient) {
        JSONObject settings;
        if (session.settings != null) {
            settings = session.settings;
            settings.remove("_mm");
        } else {
            settings = session.gameType.toJson();
        }
        createGame(session.gameType, recipient, settings);
    }

    /**
     * Each loaded session gets a fresh game type and replaces any session with the same id; every
     * id in keep is fetched from the server afterwards.
     */
    public static void applySessionUpdates(ArrayList<PSession> pSessions, ArrayList<UUID> keep) {
        for (PSession pSession : pSessions) {
            pSession.refreshGameType();
            sessions.put(pSession.sessionId, pSession);
        }

        for (UUID recipientId : keep) {
            NetworkUtils.INSTANCE.fetchPSession(recipientId);
        }
    }

    /**
     * Creates a new session with a fresh id, stores it and stores an invitation message for it.
     */
    public static void createGame(GameType gameType, Addressee opponent, JSONObject settings) {
        GameType newestGameType = GameTypeManager.INSTANCE.getLatestGameType(gameType.getId());
        // Upgrades to the newest known game type when its protocol version is higher. For example,
        // a version-3 type with a version-4 latest gets its settings consolidated and the
        // version-4 type is used.
        if (newestGameType != null && newestGameType.getProtocolVersion() > gameType.getProtocolVersion()) {
            settings = newestGameType.consolidateSettings(settings);
            gameType = newestGameType;
        }

        UUID sessionId = UUID.generate();
        GameMessage gameMessage = new PSessionInvitationMessage(opponent, sessionId);
        // The current user takes seat 0; seat 1 holds the opponent only when it is an Individual
        // and stays null for groups. The PSession constructor then finds the user at seat 0.
        Individual[] participants = new Individual[]{me, opponent instanceof Individual ? (Individual) opponent : null};
        PSession session = new PSession(sessionId, gameType, settings, participants);
        // Set before writePSession so the flag is stored with the session.
        session.meCreatedGame = true;
        gameMessage.setSession(session);

        // The session is stored before its invitation message is inserted.
        LocalData.writePSession(session);
        SQLiteThread.INSTANCE.insertMessage(gameMessage);

        // Preferences are written only when the game type id differs from the stored one.
        if (!gameType.getId().equals(DevSettings.INSTANCE.getStoredKey())) {
            DevSettings.INSTANCE.setStoredKey(gameType.getId());
            DevSettings.INSTANCE.savePreferences();
        }

    }

    /**
     * Each run posts one welcome message and schedules the next; the chain ends when
     * getWelcomeMessage returns null.
     */
    public static void scheduleBotMessage() {
        final Integer welcomeMessageResId = PlatoBotService.INSTANCE.getWelcomeMessage();
        if (welcomeMessageResId == null) {
            return;
        }

        // The delay in milliseconds is looked up by the message's resource id.
        Integer delay = (Integer) PlatoBotService.INSTANCE.getWelcomeDelays().get(welcomeMessageResId);

        // A new Timer per message; java.util.Timer runs its tasks on its own background thread.
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the one-shot timer lets its thread end once this task returns.
                timer.cancel();

                final MainActivity activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {

                    // The resource string is formatted with the current user's name as its
                    // argument.
                    final String userName = me.getName();

                    final String text = activity.getString(welcomeMessageResId, userName);

                    // Stored as an incoming message from the bot, stamped with serverNow().
                    Message message = new ChatTextMessage(platoBot, text);
                    message.setAddressee(platoBot);
                    message.setStatus(Message.Status.TO_ME);
                    message.setCreatedTime(serverNow());
                    SQLiteThread.INSTANCE.insertMessage(message);

                    // Advancing before rescheduling makes the next run pick the following message.
                    PlatoBotService.INSTANCE.advanceWelcomeMessage();
                    rescheduleBotMessage();

                } else {
                    // With no live activity the chain stops and the bot is marked inactive, so
                    // handleUserCheck can start it again.
                    PlatoBotService.INSTANCE.setBotActive(false);
                }
            }
        }, delay.intValue());
    }

    /**
     * Stores a fresh state with enabled false, replacing any earlier state for the same addressee,
     * and announces the addressee to the server.
     */
    public static void addConnection(Addressee recipient) {
        connectionStates.put(recipient, new ConnectionState());
        Network.sendAddressee(recipient);
    }

    /**
     * Appends ".fileprovider" to the package name; package "a.b" gives "a.b.fileprovider".
     */
    public static String getFileProviderAuthority() {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * Copies major into upper and minor into lower; major 7, minor 9 becomes a UUID with upper 7
     * and lower 9.
     */
    public static UUID toUuid(VersionId tn) {
        UUID result = new UUID();
        result.lower = tn.getMinor();
        result.upper = tn.getMajor();
        return result;
    }

    /**
     * Forwards the event to the activity's game hub refresh when one is attached.
     */
    public static void showPopup(Conversation event) {
        if (activityRef.get() != null) {
            activityRef.get().refreshAfterGameHub(event);
        }
    }

    /**
     * The batchId parameter carries the new message status and is passed on unchanged.
     */
    public static void updateMessageStatus(long localId, Addressee recipient, Message.Status batchId) {
        if (activityRef.get() != null) {
            activityRef.get().updateMessageStatus(localId, recipient, batchId);
        }
    }

    /**
     * Delegates to showBotMessage.
     */
    public static void deliverMessage(ChatTextMessage msg, Individual sender) {
        showBotMessage(msg, sender);
    }

    /**
     * Adds the message to the activity's group view when one is attached; nothing happens
     * otherwise.
     */
    public static void showBotMessage(ChatTextMessage msg, Individual sender) {
        if (activityRef.get() != null) {
            activityRef.get().addGroupMessageFromServer(msg, sender);
        }
    }

    /**
     * Persists the status, using the message's local id and addressee as the key.
     */
    public static void saveMessageStatus(Message message, Message.Status batchId) {
        SQLiteThread.INSTANCE.updateStatus(message.getLocalId(), message.getAddressee(), batchId);
    }

    public static void onGameRemoved(UUID uuid) {
        if (activityRef.get() != null) {
            activityRef.get().refreshPublicGroupFragment(uuid);
        }
    }

    /**
     * Creates a bucket when none is given, stamps it with the device wall clock (not serverNow)
     * and registers it under the recipient. The preview message changes only for supported types,
     * or when the bucket has none yet and the message is a GroupMemberTypeChangeMessage. Returns
     * the same bucket instance it updated.
     */
    public static MessageBucket updateConversation(Message message, Addressee recipient, MessageBucket oldMi) {
        if (oldMi == null) {
            oldMi = new MessageBucket(recipient);
        }

        oldMi.setAddressee(recipient);
        oldMi.setCreatedAt(System.currentTimeMillis());

        activeConversations.put(recipient, oldMi);

        if (MessageBucket.Companion.isSupported(message) || (oldMi.getMessage() == null && message instanceof GroupMemberTypeChangeMessage)) {
            oldMi.setMessage(message);
        }

        return oldMi;
    }

    /**
     * Zeroes the unread count and persists the bucket; an addressee without a conversation is
     * ignored.
     */
    public static void markConversationRead(Addressee recipient) {
        MessageBucket mi = activeConversations.getConversation(recipient);
        if (mi != null) {
            mi.setUnreadCount(0);
            SQLiteThread.INSTANCE.updateConversation(mi);
        }
    }

    /**
     * The message must be a ChatTextMessage; any other type fails the cast. The reply is stored as an
     * incoming message from the bot.
     */
    public static void sendBotReply(Message message) {
        // The reply text is chosen from the text of the user's message, and the reply uses the
        // same clock as the welcome messages.
        String reply = PlatoBotService.INSTANCE.getBotReply(((ChatTextMessage) message).getText());

        Message botReplyMessage = new ChatTextMessage(platoBot, reply);
        botReplyMessage.setAddressee(platoBot);
        botReplyMessage.setStatus(Message.Status.TO_ME);
        botReplyMessage.setCreatedTime(serverNow());
        SQLiteThread.INSTANCE.insertMessage(botReplyMessage);
    }

    /**
     * Same conversion as toUuid.
     */
    public static UUID marshalUUID(VersionId tn) {
        return toUuid(tn);
    }

    /**
     * Null in, null out; otherwise the same conversion as toUuid.
     */
    public static UUID toUuidOrNull(VersionId user) {
        if (user == null) {
            return null;
        }
        return toUuid(user);
    }

    /**
     * A single instanceof chain where the first matching branch wins, so a branch for a subtype
     * must stay above any branch for its supertype. Types without a branch are only traced and
     * logged.
     */
    public static void onNetworkEvent(BaseMessage event) {
        Trace trace = PerfTracer.startTrace("App.onNetworkUpdate");

        DeveloperTools.INSTANCE.logOutgoingEvent(event);

        if (event instanceof CatalogPack) {
            CatalogPack gameListPacket = (CatalogPack) event;

            // No items means the game list is not inline. Its blob URL is carried in the title
            // field and downloaded separately, and handleEvent below still runs.
            if (gameListPacket.items.getEntries().length == 0) {
                String url = gameListPacket.getTitle();
                if (url == null) {
                    LogDispatcher.INSTANCE.logWarning("Server send null blob url for POOP.GameList event", "error");
                } else {
                    new GameTypeDownloader(toUuid(gameListPacket.version)).execute(url);
                }
            }

            // Runs for every CatalogPack, inline or not; the callback passes the version and the
            // parsed game types to GameTypeManager.
            GameListStore.INSTANCE.handleEvent(gameListPacket, (version, gameTypes) -> {
                GameTypeManager.INSTANCE.updateGameTypes(version, gameTypes);
                return Unit.INSTANCE;
            });

        } else if (event instanceof PoolList) {
            PoolRepository.INSTANCE.replacePools((PoolList) event);

            refreshMainView();

        } else if (event instanceof NamedRequest) {
            NamedRequest namedRequest = (NamedRequest) event;
            EventTracker.INSTANCE.logTimerThrottled("login", 0L);
            me.setName(namedRequest.plid);
            me.setPictureToken(namedRequest.getDescription());
            me.setPublicId(toUuidOrNull(namedRequest.getOwner()));
            LocalData.saveIndividualT4(me);

            EventObservable.INSTANCE.fireEvent(EventObservable.Event.MY_PROFILE_UPDATED);

            LogDispatcher.INSTANCE.logInfo(me.getId().toString(), me.getName());

            handleUserCheck();

        } else if (event instanceof NewUserIdMessage) {
            NewUserIdMessage rank = (NewUserIdMessage) event;

            me = LocalData.loadIndividual(toUuid(rank.newUserId));
            maxPlayers = (int) rank.getTimestamp();

            clearAllData();

        } else if (event instanceof ItemsPacket) {
            ItemsPacket itemsPacket = (ItemsPacket) event;
            UUID sessionId = toUuid(itemsPacket.psessionId);
            GameView view = gameViews.get(sessionId);
            if (view != null) {
                view.onGameEvent(itemsPacket);
            }

        } else if (event instanceof PlayerSessionJoin) {
            PlayerSessionJoin e = (PlayerSessionJoin) event;
            UUID sessionId = toUuid(e.psessionId);
            Individual player = LocalData.loadIndividual(toUuid(e.userId));
            GameView view = gameViews.get(sessionId);
            if (view != null) {
                // The seat index comes from the sequence field, narrowed to int.
                view.seatPlayer((int) e.getSequence(), player);
            }

        } else if (event instanceof SessionIdentityMessage) {
            SessionIdentityMessage e = (SessionIdentityMessage) event;
            UUID sessionId = toUuid(e.sessionId);
            GameView view = gameViews.get(sessionId);
            if (view != null) {
                view.onIndividualLeft(LocalData.loadIndividual(toUuid(e.userId)));
            }

        } else if (event instanceof SessionUserMessage) {
            SessionUserMessage e = (SessionUserMessage) event;
            UUID sessionId = toUuid(e.psessionId);
            GameView view = gameViews.get(sessionId);
            if (view != null) {
                view.onIndividualJoined(LocalData.loadIndividual(toUuid(e.userId)));
            }

        } else if (event instanceof SessionStateMessage) {
            PSession pSession;
            try {
                pSession = new PSession((SessionStateMessage) event);
                if (pSession.finishOrder == null) {
                    LocalData.setPSessionMessage(pSession);
                    PSession existingSession = sessions.get(pSession.sessionId);
                    if (existingSession != null) {
                        pSession.meCreatedGame = existingSession.meCreatedGame; //Copy meCreatedGame flag from existing session
                        pSession.mm_pool_id = existingSession.mm_pool_id;
                    }
                    sessions.put(pSession.sessionId, pSession);
                    EventObservable.INSTANCE.dispatchEvent(EventObservable.Event.PSESSIONS_UPDATE, new PSessionsUpdateDeliverable(pSession));
                } else {
                    pSession.last_change = 0;
                }
                // Both branches persist the session.
                LocalData.writePSession(pSession);
            } catch (PSession.UnknownGameTypeException e) {
                final String message = "Exception during POOP.PSession event. PSession Id: " + ((SessionStateMessage) event).getSessionId().toString();
                LogDispatcher.INSTANCE.logError(e, message);
            }

        } else if (event instanceof PsessionMoveMessage) {
            PsessionMoveMessage moveMade = (PsessionMoveMessage) event;
            UUID sessionId = toUuid(moveMade.psessionId);
            GameView view = gameViews.get(sessionId);

            if (view != null) {
                JSONObject data = null;
                try {
                    data = new JSONObject(new String(moveMade.move, Charset.forName("UTF-8")));
                } catch (JSONException e) {
                    final String message = "Exception during parsing move JSON from POOP.MoveMade event. PSession Id: " + moveMade.getPsessionId().toString();
                    LogDispatcher.INSTANCE.logError(e, message);
                }
                view.sendMove((int) moveMade.getTimestamp(), data, (int) moveMade.getMoveNumber(), moveMade.getExtra());
            }

        } else if (event instanceof SessionPayloadMessage) {
            SessionPayloadMessage sessionRequest3 = (SessionPayloadMessage) event;
            UUID sessionId = toUuid(sessionRequest3.psessionId);
            GameView view = gameViews.get(sessionId);
            if (view != null) {
                // Only the payload is passed on; -1 and null fill the number and data arguments.
                view.sendMove(-1, null, -1, sessionRequest3.getPayload());
            }

        } else if (event instanceof StatusMessage) {
            StatusMessage e = (StatusMessage) event;
            UUID version = toUuid(e.version);
            // The version is passed along with the event to the friends update.
            FriendUtils.INSTANCE.onFriendsUpdateEvent(version, e);

        } else if (event instanceof ListMessage) {
            BlockedUserUtils.INSTANCE.onBlockedListUpdate((ListMessage) event);

        } else if (event instanceof PrivateGroupStatusPacket) {
            EventObservable.INSTANCE.dispatchEvent(
                    EventObservable.Event.PUBLIC_GROUP_ACTIVE_COUNT,
                    new ActivesCountDeliverable((PrivateGroupStatusPacket) event));

        } else if (event instanceof GroupMembersPacket) {
            PublicGroupRegistry.INSTANCE.updateGroup((GroupMembersPacket) event);

        } else if (event instanceof GameListResponse) {
            GroupManager.INSTANCE.onMembersStateChanged((GameListResponse) event);

        } else if (event instanceof VersionedEntries) {
            // After the public group list is updated, listeners get PRIVATE_GROUP_LIST, and the
            // private group update receives a new ActiveConversations filled from the live one
            // through mergeFrom rather than the live object.
            GroupManager.INSTANCE.updatePublicGroupList((VersionedEntries) event, consolidatedResult -> {
                EventObservable.INSTANCE.fireEvent(EventObservable.Event.PRIVATE_GROUP_LIST);

                ActiveConversations updatedConversations = new ActiveConversations();
                updatedConversations.mergeFrom(activeConversations);

                GroupManager.INSTANCE.updatePrivateGroupConversations(updatedConversations);

                return Unit.INSTANCE;
            });

        } else if (event instanceof VersionedMessage) {
            final VersionedMessage ce = (VersionedMessage) event;

            if (ce.getEnabled()) {
                favoriteAddressees.clear();
            }

            for (BasePoopEvent thumbnail : ce.getAddressees()) {
                Addressee addressee = LocalData.resolveAddresseeFromEvent(thumbnail);

                favoriteAddressees.add(addressee);
            }

            BasePoopEvent thumbnail = ce.getAddressee();
            if (thumbnail != null) {
                favoriteAddressees.remove(LocalData.resolveAddresseeFromEvent(thumbnail));
            }

            rootId = toUuid(ce.version);

            LocalData.saveIndividuals();

        } else if (event instanceof GroupTextPacket) {
            GroupTextPacket message4 = (GroupTextPacket) event;

            // Handled only through runIfAlive on the activity reference, since the handler needs
            // the activity's Realm reference.
            Util.INSTANCE.runIfAlive(activityRef, activity -> {
                MessageManager.INSTANCE.onPoopGroupMessage(message4, activity.getRealmReference());

                return Unit.INSTANCE;
            });

        } else if (event instanceof PublicGroupTablesMessage) {
            // The callback stores the control id as a long for the group, then refreshes that
            // group's tables in the activity.
            GroupsAsyncDB.INSTANCE.updateTablesFromServer((PublicGroupTablesMessage) event, null, (tables, groupId, controlId) -> {
                GroupManager.INSTANCE.updatePrivateGroupControlId(groupId, controlId.longValue());

                if (activityRef.get() != null) {
                    activityRef.get().refreshTables(tables, groupId);
                }

                return Unit.INSTANCE;
            });

        } else if (event instanceof AddressedMessage) {
            MessageManager.INSTANCE.onMessageEvent((AddressedMessage) event);

        } else if (event instanceof RoomUpdate) {
            // Receipts are handed to SQLiteThread.
            SQLiteThread.INSTANCE.onReceipt((RoomUpdate) event);

        } else if (event instanceof TextPayload) {
            // The text is shown as a server alert only when an activity is attached.
            if (activityRef.get() != null) {
                activityRef.get().showServerAlert(((TextPayload) event).text);
            }

        } else if (event instanceof PresencePacket) {
            if (activityRef.get() != null) {
                PresencePacket updateEvent = (PresencePacket) event;
                Individual individual = LocalData.loadIndividual(toUuid(updateEvent.who));

                NetworkUtils.Status status = NetworkUtils.Status.values()[(int) updateEvent.getSince()];

                activityRef.get().updateConversationStatus(individual, status);
            }

        } else if (event instanceof WhoGroupMessage) {
            if (activityRef.get() != null) {
                WhoGroupMessage updateEvent = (WhoGroupMessage) event;
                Individual individual = LocalData.loadIndividual(toUuid(updateEvent.who));

                // A sequence above 0 is passed as true.
                activityRef.get().refreshConversationWithIndividual(individual, updateEvent.getSequence() > 0);
            }

        } else if (event instanceof PoolIdMessage) {
            // Saves the pool whose id the message carries.
            PoolRepository.INSTANCE.savePool(((PoolIdMessage) event).getPoolId());

        } else if (event instanceof ProfileMessage) {
            // A single profile goes through the same path as a list.
            onIndividualsUpdated(Collections.singletonList((ProfileMessage) event));

        } else if (event instanceof UuidListMessage) {
            UuidListMessage uuidListMessage = (UuidListMessage) event;
            ArrayList<ProfileMessage> events = new ArrayList<>(uuidListMessage.getItems().length);
            for (UserProfilePacket envelope : uuidListMessage.getItems()) {
                ProfileMessage p = new ProfileMessage();
                p.id = envelope.id;
                p.profile = envelope.profile;
                events.add(p);
            }
            onIndividualsUpdated(events);

        } else if (event instanceof GroupProfileUpdatePacket) {
            // Loads the group and applies the new profile, then renames the first conversation key
            // with the same id and stops there.
            GroupProfileUpdatePacket profileUpdate = (GroupProfileUpdatePacket) event;
            Group g = LocalData.loadGroup(toUuid(profileUpdate.id));
            LocalData.updateGroupFromInfo(g, profileUpdate.profile);

            // Update group name in conversation
            for (Addressee addressee : activeConversations.keySet()) {
                if (addressee.getId().equals(g.getId())) {
                    addressee.setName(g.getName());
                    break;
                }
            }

            if (activityRef.get() != null) {
                activityRef.get().refreshGroupInConversations(g);
            }

        } else if (event instanceof PoolIdPacket) {
            // Marks the pool with this id invalid in the repository.
            PoolRepository.INSTANCE.invalidatePool(((PoolIdPacket) event).getPoolId());

        } else if (event instanceof TimestampMessage) {
            TimestampMessage timePacket = (TimestampMessage) event;
            // Offset between the server clock and the device's elapsed realtime
            if (timePacket.getTimestamp() > 0) {
                serverTimeOffset = timePacket.getTimestamp() - SystemClock.elapsedRealtime();
            }
            // Negative maintenance times are ignored and lastMaintenanceTime keeps its value.
            if (timePacket.getMaintenanceTime() >= 0) {
                lastMaintenanceTime = timePacket.getMaintenanceTime();
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    activityRef.get().refreshMaintenanceBanner();
                }
            }

        } else if (event instanceof UploadUrisPacket) {
            // Copies the server URIs, fills report_user_uri from the upload URI when the server
            // sent none, and writes the result to file "e", the file prepareConversations reads at
            // startup.
            UploadUrisPacket uris = (UploadUrisPacket) event;
            environment.version = toUuid(uris.version);
            environment.profile_upload_uri = uris.profileUploadUri;
            environment.profile_download_uri = uris.profileDownloadUri;
            environment.report_upload_uri = uris.reportUploadUri;
            environment.report_user_uri = uris.getReportUserUri();
            environment.deriveReportUserUri();
            environment.game_download_uri = uris.gameDownloadUri;
            environment.asset_download_uri = uris.getAssetDownloadUri();
            StreamCloser.INSTANCE.writeToFile(LocalData.filesDir, "e", environment);

        } else if (event instanceof ExtraMessage40) {
            // On ExtraMessage40 a new FCM token fetch is started.
            FcmTokenManager.INSTANCE.fetchToken();

        } else if (event instanceof EntriesMessage) {
            // Only entry 0 is shown, in a dialog titled "Ban Warning"; the check reads entry 0, so
            // a non-null array must hold at least one entry. A null entry list is only logged.
            EntriesMessage warnings = (EntriesMessage) event;
            if (warnings.getEntries() != null && warnings.getEntries()[0].msg != null) {
                if (activityRef.get() != null) {
                    new MessageDialog(activityRef.get(), "Ban Warning", R.drawable.plato_official_icon, warnings.getEntries()[0].msg).show();
                } else {
                    LogDispatcher.INSTANCE.logWarning("Null Activity when trying to show Ban Message, needs new implementation", "error");
                }
            } else if (warnings.getEntries() == null) {
                LogDispatcher.INSTANCE.logWarning("Null warningItems in POOP.WarningList", "error");
            }

        } else if (event instanceof ExtraMessage67) {
            if (activityRef.get() != null) {
                // Forwarded to the activity when one is attached.
                activityRef.get().onServerCommand();
            }

        } else if (event instanceof ExtraMessage73) {
            // With a live activity a maintenance dialog is shown; otherwise System.exit(0) ends
            // the process.
            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                PopupUtils.INSTANCE.showServerMaintenanceDialog((Activity) activityRef.get());
            } else {
                System.exit(0);
            }

        } else if (event instanceof TransferRequest) {
            // Wrapped and dispatched as an IN_APP_NOTIFICATION event.
            EventObservable.INSTANCE.dispatchEvent(
                    EventObservable.Event.IN_APP_NOTIFICATION,
                    new EventWrapper((TransferRequest) event));

        } else if (event instanceof SessionSettings) {
            // The label carries the catalog blob URL, downloaded in the background under the
            // packet's version.
            SessionSettings catalogPacket = (SessionSettings) event;
            if (catalogPacket.getLabel() != null) {
                new CatalogDownloader(toUuid(catalogPacket.version)).execute(catalogPacket.getLabel());
            } else {
                LogDispatcher.INSTANCE.logWarning("Server send null blob url for POOP.Catalog event", "error");
            }

        } else if (event instanceof TokenLoginMessage) {
            TokenLoginMessage tokenPacket = (TokenLoginMessage) event;
            SessionToken authToken = tokenPacket.getAuthToken();
            // A nested auth token with its own expiry takes precedence over the plain token.
            if (authToken != null) {
                AuthToken.INSTANCE.updateToken(authToken.getToken(), authToken.getExpiry());
            } else if (tokenPacket.getToken() != null) {
                // Without an explicit expiry the token is kept for one hour
                long expiresAt = System.currentTimeMillis() + 3600000L;
                AuthToken.INSTANCE.updateToken(tokenPacket.getToken(), expiresAt);
            }

        } else if (event instanceof GameListPacket) {
            GameListPacket gamesPacket = (GameListPacket) event;
            // Discoverable game updates go straight to their manager.
            DiscoverableGamesManager.INSTANCE.handleDiscoverableGameUpdate(gamesPacket);

        } else if (event instanceof VersionedItemsEvent) {
            // Inventory updates are applied with null as the second argument.
            Inventory.INSTANCE.handleInventoryUpdate((VersionedItemsEvent) event, null);

        } else if (event instanceof TimeRange) {
            // A TimeRange event updates the inventory balance.
            Inventory.INSTANCE.onBalanceUpdated((TimeRange) event);
        }

        trace.stop();
    }

    /**
     * Upserts the profiles in SQLite; the callback saves the updated individuals to Realm, swaps
     * them into me, conversations and game views, then refreshes the activity and public group
     * profiles.
     */
    public static void onIndividualsUpdated(List<ProfileMessage> users) {
        SQLiteThread.INSTANCE.upsertIndividualsFromPoop(users, updatedIndividuals -> {
            RealmData.Companion.saveIndividuals(updatedIndividuals);

            for (Individual individual : updatedIndividuals) {
                // A profile with the current user's id replaces me with the new object.
                if (individual.getId().equals(me.getId())) {
                    me = individual;
                    LogDispatcher.INSTANCE.logInfo(me.getId().toString(), me.getName());
                }

                if (activeConversations.hasConversation(individual)) {
                    // The conversation is taken out and put back with the new object as its
                    // addressee, so it no longer holds the stale individual.
                    MessageBucket mi = activeConversations.takeConversation(individual);
                    if (mi != null) {
                        mi.setAddressee(individual);
                        activeConversations.put(individual, mi);
                    }
                }

                // Every open game view is offered every updated individual.
                for (GameView gv : gameViews.values()) {
                    gv.updatePlayer(individual);
                }
            }

            if (activityRef.get() != null) {
                activityRef.get().refreshIndividuals(updatedIndividuals);
            }

            PublicGroupRegistry.INSTANCE.updateProfiles(updatedIndividuals);
            return Unit.INSTANCE;
        });
    }

    /**
     * Detaching (null) releases every open game view. The loop ends only when each release() takes
     * its view out of gameViews, since this method removes nothing itself.
     */
    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference<>(activity);

        if (activity == null) {
            while (gameViews.size() > 0) {
                final Map.Entry<UUID, GameView> gv = gameViews.entrySet().iterator().next();
                if (gv.getValue() != null) {
                    gv.getValue().release();
                }
            }
        }
    }

    /**
     * The parameters shadow the static fields, so the App. prefix is needed for the assignments.
     * me must already be non-null.
     */
    public static void applyLoginInfo(UUID myId, int maxPlayers, long serverTime) {
        me.setId(myId);
        App.maxPlayers = maxPlayers;
        App.serverTime = serverTime;

        LocalData.saveIndividualT4(me);
    }

    /**
     * Always passes true as the third argument to SQLiteThread.loadMessages.
     */
    public static void loadMessages(MessageCallback callback, Addressee recipient, long lastMessageId, boolean isNewHit) {
        SQLiteThread.INSTANCE.loadMessages(callback, recipient, true, lastMessageId, isNewHit);
    }

    /**
     * Forgets the addressee's state and sends the server a notice for it.
     */
    public static void removeConnection(Addressee recipient) {
        connectionStates.remove(recipient);
        Network.sendAddresseeNotice(recipient);
    }

    /**
     * Unregistered addressees are ignored and nothing is sent to the server.
     */
    public static void setConnectionEnabled(Addressee recipient, boolean enabled) {
        ConnectionState state = connectionStates.get(recipient);
        if (state != null) {
            state.enabled = enabled;
            Network.sendAddresseeFlag(recipient, enabled);
        }
    }

    /**
     * The typing state is sent as the connection's enabled flag.
     */
    public static void notifyTyping(Addressee recipient, boolean typing) {
        setConnectionEnabled(recipient, typing);
    }

    public static void requestNetworkStatus(NetworkUtils.CommandListener listener) {
        // Looks up a null user, with the listener receiving the result.
        NetworkUtils.INSTANCE.lookUpUser(null, listener);
    }

    /**
     * The id must be a String whose first character selects the kind and whose remainder parses as
     * a UUID, for example 'g' plus a UUID for a group. The UUID is parsed before the switch, so
     * any prefix, known or not, needs a valid UUID after it. The trace is stopped before every
     * return.
     */
    public static Addressee parseAddressee(Serializable id) {
        Trace trace = PerfTracer.startTrace("App.getAddressee");
        String sid = (String) id;
        UUID uuid = UUID.parse(sid.substring(1));
        switch (sid.charAt(0)) {
            case 'g':
                Group group = LocalData.loadGroup(uuid);
                trace.stop();
                return group;
            case 'p':
                PublicGroup publicGroup = PublicGroupDao.INSTANCE.findGroup(uuid);
                trace.stop();
                return publicGroup;
            // Opens a Realm only for this lookup and closes it again; with no stored group a new
            // PrivateGroup for the id is returned, so this case never returns null.
            case 'r':
                Realm realm = RealmData.Companion.openRealm();
                PrivateGroup group2 = GroupManager.INSTANCE.findPrivateGroup(realm, uuid.toString());
                realm.close();
                if (group2 == null) {
                    group2 = new PrivateGroup(uuid);
                    trace.stop();
                    return group2;
                }
                trace.stop();
                return group2;
            // Any other prefix is read as an individual.
            default:
                Individual individual = LocalData.loadIndividual(uuid);
                trace.stop();
                return individual;
        }
    }

    public static void showToastRes(int messageRes) {
        postToast(new EventPayload(messageRes));
    }

    public static void showToastText(String text) {
        postToast(new EventPayload(text));
    }

    public static void showToastFormatted(int messageRes, Object... args) {
        postToast(new EventPayload(messageRes, args));
    }

    /**
     * Every toast helper ends here: the payload is dispatched as SHOW_TOAST and the subscribed
     * observer displays it.
     */
    public static void postToast(EventPayload payload) {
        EventObservable.INSTANCE.dispatchEvent(EventObservable.Event.SHOW_TOAST, payload);
    }

    /**
     * Server URIs saved to file "e" through Java serialization.
     */
    public static class Environment implements Serializable {

        /**
         * The fixed serialVersionUID lets Java serialization read an existing file "e" after the
         * class is recompiled, as long as the fields stay compatible.
         */
        public static final long serialVersionUID = 0L;

        public UUID version = new UUID();

        public String profile_upload_uri;
        public String profile_download_uri;
        public String asset_download_uri;
        public String game_download_uri;
        public String report_upload_uri;
        public String report_user_uri;

        public boolean is_develop;

        /**
         * Runs only when report_user_uri is missing and the upload URI is set; every "report/"
         * becomes "users/report", so "a/report/b" becomes "a/users/reportb".
         */
        public void deriveReportUserUri() {
            if (report_user_uri == null && report_upload_uri != null) {
                report_user_uri = report_upload_uri.replace("report/", "users/report");
            }
        }
    }

    /**
     * One game session. Fields marked transient are left out of default serialization;
     * writeObjectData and readSession store and restore gameType, settings and player ids
     * themselves, and readSession sets sessionId and participants from its arguments.
     */
    public static class PSession implements Serializable {

        public static final long serialVersionUID = 0L;

        /**
         * Starts at the server time of construction; applyMoveUpdate stores a sequence number
         * here, and 0 is written for finished or removed sessions.
         */
        public long last_change = serverNow();
        public String local_data;
        public byte[] state;

        public int[][] teams;
        public int[][] finishOrder;
        public StatItem[] stats;
        public String mm_pool_id;

        /**
         * Filled from the update's isTurn seat list; empty until the first state update.
         */
        public int[] is_turn = new int[0];

        /**
         * Index in players of the current user, or -1 when the user holds no seat.
         */
        public int my_seat;
        public String text;
        public boolean mute = false;
        public transient boolean ended;

        public transient Individual[] players;
        public transient GameType gameType;
        public transient JSONObject settings;
        public transient UUID sessionId;
        public transient GameMessage message;
        /**
         * Recreated by readSession because transient fields are not restored; applyStateChange
         * resets it to the current user alone.
         */
        public transient HashSet<Individual> participants = new HashSet<>();
        public boolean i_answered_invite;
        public boolean meCreatedGame;

        /**
         * Narrows each seat value to int and keeps the order; the loop runs backward, and seats
         * [2, 0] give [2, 0].
         */
        public int[] toIntArray(SeatList seatList) {
            int len = seatList.seats.length;
            int[] result = new int[len];

            for (int i = len - 1; i >= 0; i--) {
                result[i] = (int) seatList.seats[i];
            }
            return result;
        }

        /**
         * finishOrder[0] is the first finish group. With teams it lists team indices whose seats
         * all win, skipping and logging any index out of range; without teams it lists seats
         * directly. For teams [[0,2],[1,3]] and finishOrder [[1],[0]] the result is {1, 3};
         * without teams, [[2],[0,1]] gives {2}. Any other case gives an empty set.
         */
        public final HashSet<Integer> getWinnerSeats() {
            if (teams != null && finishOrder != null && teams.length > 0 && finishOrder.length > 0) {
                HashSet<Integer> winnerSeats = new HashSet<>();
                int[] winningTeams = finishOrder[0];
                for (int team : winningTeams) {
                    if (team < 0 || team >= teams.length) {
                        LogDispatcher.INSTANCE.logWarning(
                                "Wrong team index: " + team +
                                        ". Game: " + gameType +
                                        ", Settings: " + settings +
                                        ", psessionId: " + sessionId +
                                        ", total amount of teams: " + teams.length +
                                        ", won teams: " + Arrays.toString(winningTeams)
                                , "error");
                    } else {
                        for (int winnerSeat : teams[team]) {
                            winnerSeats.add(winnerSeat);
                        }
                    }
                }
                return winnerSeats;
            } else if (finishOrder != null && finishOrder.length > 0) {
                HashSet<Integer> winnerSeats = new HashSet<>();
                final int[] seats = finishOrder[0];
                for (int i : seats) {
                    winnerSeats.add(i);
                }
                return winnerSeats;
            }
            return new HashSet<>();
        }

        /**
         * True once any finish order has been stored, even an empty one.
         */
        public boolean isFinished() {
            return finishOrder != null;
        }

        /**
         * True when my_seat is 0 or higher.
         */
        public boolean hasSeat() {
            return my_seat >= 0;
        }

        /**
         * Marks the session ended and stamps last_change with the current server time.
         */
        public void touch() {
            ended = true;
            last_change = serverNow();
        }

        public GameType getType() {
            return gameType;
        }

        /**
         * Looks up the game type by its string key; an unknown key keeps the current type.
         */
        public void refreshGameType() {
            GameType newT = GameTypeManager.INSTANCE.getGameTypeByKey(gameType.toString());
            if (newT != null) {
                gameType = newT;
            }
        }

        @Override
        public String toString() {
            // Finish order, stats and text appear only when set.
            StringBuilder sb = new StringBuilder();
            sb.append("{id:").append(sessionId).append(",type:").append(gameType);
            sb.append(",is_turn:").append(Arrays.toString(is_turn));
            if (finishOrder != null) {
                sb.append(",finish:").append(Arrays.deepToString(finishOrder));
            }
            if (stats != null) {
                sb.append(",stats:").append(Arrays.deepToString(stats));
            }
            if (text != null) {
                sb.append(",text:\"").append(text).append('"');
            }
            sb.append(",message:").append(message).append('}');
            return sb.toString();
        }

        /**
         * last_change 0 is set before writing, so the stored copy carries it, and the session
         * leaves the in-memory map.
         */
        public void removeSession() {
            last_change = 0;

            App.sessions.remove(sessionId);

            LocalData.writePSession(this);
        }

        /**
         * Finds the last seat whose player has the individual's id; no players or no seat gives
         * false.
         */
        public boolean isWinner(Individual individual) {
            if (players == null) {
                return false;
            }
            Integer seat = null;
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    if (players[i].getId().equals(individual.getId())) {
                        seat = i;
                    }
                }
            }
            if (seat == null) {
                return false;
            }

            return getWinnerSeats().contains(seat);
        }

        /**
         * Here last_change takes the update's sequence number rather than a time.
         */
        public void applyMoveUpdate(MoveUpdatePacket update) {
            last_change = update.getSequenceNumber();
            text = update.text;
            applyStateUpdate(update);
        }

        /**
         * The turn list is always replaced; the finish order only when the update carries one, so
         * a missing payload keeps the old order.
         */
        public final void applyStateUpdate(GameSessionPacket update) {
            is_turn = toIntArray(update.isTurn);

            final ItemListPayload payload = update.getFinishOrder();
            if (payload != null) {
                SeatList[] finishes = payload.getItems();
                finishOrder = new int[finishes.length][];

                for (int i = finishes.length - 1; i >= 0; i--) {
                    finishOrder[i] = toIntArray(finishes[i]);
                }
            }
        }

        /**
         * Calls equals on App.me, which therefore must be non-null; my_seat ends at the last seat
         * holding the current user, or -1.
         */
        public PSession(UUID id, GameType type, JSONObject settings, Individual[] players) {
            sessionId = id;
            gameType = type;
            this.settings = settings;

            my_seat = -1;
            for (int i = 0; i < players.length; i++) {
                if (App.me.equals(players[i])) {
                    my_seat = i;
                }
            }
            this.players = players;
        }

        /**
         * An unknown game type throws before any players are applied, so no half-built session is
         * returned; settings and finishOrder stay unset here.
         */
        public PSession(SessionStateMessage tk) throws UnknownGameTypeException {
            sessionId = toUuid(tk.getSessionId());

            GameType newType = GameTypeManager.INSTANCE.getGameTypeOf(tk.game);
            if (newType != null) {
                gameType = newType;
            } else {
                throw new UnknownGameTypeException();
            }

            applyPlayers(tk.getParticipants());

            state = tk.state;
        }

        /**
         * Builds one StatItem per entry and keeps the pool name. When my_seat is inside the stats
         * and a pool name exists, that seat's elo and rank update the pool; with 4 entries and
         * my_seat 2, stats[2] is used. Level data is updated for entries whose UUID string equals
         * the current user's, and the finish state is applied last.
         */
        public void applyGameOver(EntryListMessage go) {
            int count = go.getEntries().length;
            stats = new StatItem[count];
            for (int i = 0; i < count; i++) {
                stats[i] = new StatItem(go.getEntries()[i]);
            }
            mm_pool_id = go.getName();
            if (my_seat >= 0 && my_seat < count) {
                if (mm_pool_id != null) {
                    StatItem item = stats[my_seat];
                    PoolRepository.INSTANCE.updatePoolStats(mm_pool_id, item.new_elo, item.new_rank);
                }
            }

            for (int i = 0; i < count; i++) {
                EntryListMessage.Entry s = go.getEntries()[i];

                String gameTypeId = gameType.getId();
                String poolId = go.getName();
                boolean isCurrentPlayer = App.me.getId().toString().equals(App.toUuid(s.getUuid()).toString());

                if (isCurrentPlayer) {
                    LevelThread.Companion.updateLevelFor(gameTypeId, poolId, s);
                }
            }

            applyStateUpdate(go);
        }


        /**
         * Replaces the state, resets participants to the current user, then rebuilds players and
         * my_seat.
         */
        public void applyStateChange(ItemsPacket update) {
            state = update.state;

            participants.clear();
            participants.add(App.me);

            applyPlayers(update.getItems());
        }

        /**
         * Entries without a UUID leave their seat null; my_seat becomes the last seat matching the
         * current user, or -1.
         */
        public void applyPlayers(UuidMessage[] sis) {
            my_seat = -1;
            int total = sis.length;
            players = new Individual[total];
            for (int i = 0; i < total; i++) {
                final VersionId uuidMsg = sis[i].getUuid();
                if (uuidMsg != null) {
                    Individual individual = LocalData.loadIndividual(toUuid(uuidMsg));
                    players[i] = individual;
                    if (App.me.equals(individual)) {
                        my_seat = i;
                    }
                }
            }
        }

        /**
         * my_seat is set when the new player is the current user and left unchanged otherwise.
         */
        public void setPlayer(int s, Individual player) {
            players[s] = player;
            if (App.me.equals(player)) {
                my_seat = s;
            }
        }

        /**
         * Returns the first seat holding a player with this id, or -1.
         */
        public int indexOfPlayer(UUID otherId) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null && players[i].getId().equals(otherId)) return i;
            }
            return -1;
        }

        /**
         * Reads exactly what writeObjectData writes, in the same order: the object, the game type
         * key, the settings JSON, the player count and one id per seat. UnknownGameTypeException
         * extends IOException, so callers that catch IOException also catch it. A null object or a
         * session with neither state nor settings throws StreamCorruptedException.
         */
        public static PSession readSession(UUID sessionId, long lastChange, ObjectInputStream in, boolean meCreatedGame) throws IOException {
            PSession session = (PSession) StreamCloser.INSTANCE.readChecked(in, PSession.class);
            if (session != null) {

                GameType gameType = GameTypeManager.INSTANCE.getGameTypeByKey(in.readUTF());
                if (gameType != null) {
                    session.gameType = gameType;
                } else {
                    throw new UnknownGameTypeException();
                }

                session.settings = StreamCloser.INSTANCE.readJson(in);

                int len = in.readInt();
                session.players = new Individual[len];

                session.my_seat = -1;
                for (int i = 0; i < len; i++) {
                    UUID uid = (UUID) StreamCloser.INSTANCE.readChecked(in, UUID.class);
                    if (uid != null) {
                        Individual individual = LocalData.loadIndividual(uid);
                        session.players[i] = individual;
                        if (App.me.equals(individual)) {
                            session.my_seat = i;
                        }
                    }
                }
                session.participants = new HashSet<>();
                session.sessionId = sessionId;
                session.last_change = lastChange;

                if (session.state != null || session.settings != null) {
                    session.meCreatedGame = meCreatedGame;
                    return session;
                } else {
                    throw new StreamCorruptedException("psession_deserialize_no_state_or_settings");
                }
            }
            throw new StreamCorruptedException("Unable to deserialize pSession object");
        }

        /**
         * Per-seat results copied from a game-over entry, each long narrowed to int.
         */
        public static class StatItem implements Serializable {

            public static final long serialVersionUID = 0L;
            public UUID uid;
            public int played;
            public int won;
            public int drawed;
            public int new_elo;
            public int elo_delta;
            public int new_rank;

            public StatItem(EntryListMessage.Entry se) {
                played = (int) se.getRoomId();
                won = (int) se.getUserId();
                drawed = (int) se.getTimestamp();
                long start_elo = se.getStartValue();
                // (int) Long.MIN_VALUE would give 0, so the missing-value marker is mapped to
                // Integer.MIN_VALUE instead.
                new_elo = start_elo == Long.MIN_VALUE ? Integer.MIN_VALUE : (int) start_elo;
                long end_elo = se.getEndValue();
                elo_delta = end_elo == Long.MIN_VALUE ? Integer.MIN_VALUE : (int) end_elo;
                new_rank = (int) se.getCount();
                uid = se.getUuid() != null ? toUuid(se.getUuid()) : null;
            }

            /**
             * For example, won 3, played 5 and elo 1200 give "3/5 1200".
             */
            @Override
            public String toString() {
                return won + "/" + played + " " + new_elo;
            }
        }

        /**
         * Writes the default-serialized object, then the game type key, the settings as a String
         * or null, the player count and each player's id, with null for an empty seat; players
         * must be non-null.
         */
        public void writeObjectData(ObjectOutputStream out) throws IOException {
            out.writeObject(this);
            out.writeUTF(gameType.toString());
            if (settings != null) {
                out.writeObject(settings.toString());
            } else {
                out.writeObject(null);
            }

            int len = players.length;
            out.writeInt(len);

            for (Addressee player : players) {
                out.writeObject(player != null ? player.getId() : null);
            }

            out.flush();
        }

        /**
         * An IOException subtype, so readSession can throw it through its IOException signature.
         */
        public static class UnknownGameTypeException extends IOException {
            public static final long serialVersionUID = 0L;
        }
    }

    /**
     * Single profanity loader instance, executed at most once by initNetworkComponents.
     */
    public static final ProfanityListLoader initTask = new ProfanityListLoader();

    /**
     * Holds -1 until a TimestampMessage carries a maintenance time of 0 or more.
     */
    public static long lastMaintenanceTime = -1;

    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Per-addressee flag replayed to the server by onConnected.
     */
    public static class ConnectionState {
        public boolean enabled;
    }
}
