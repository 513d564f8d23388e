package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import plato.lib.common.UUID;
import unnamed.BaseMessage;

/**
 * What the stand-in server has been told, in memory only (gone when it stops). Ids are the app's
 * own plato.lib.common.UUID (VersionId on the wire: major = upper, minor = lower). Callers
 * synchronize on this object when they change more than one map.
 */
public class ServerState {

    public static class User {
        public final UUID id;
        /** The Plato id (handle) and the shown name; a new user gets a made-up one for both. */
        public String plid;
        public String name;
        public String pictureToken;
        /** Changes with name or picture; the client asks for a profile whose version it lacks. */
        public UUID version = UUID.randomUUID();
        /** The id others see (NamedRequest.owner). */
        public final UUID publicId = UUID.randomUUID();
        /** The hello's serverTime field, which the app fills with its auth token. */
        public long token;
        /** The hello's sequence field, which the app fills with its device id. */
        public long deviceId;
        public String languageCode;
        /** The hello's region (its connection info), the user's preferred language of the rooms. */
        public String region;
        /** The supplemental profile (ProfileUpdate 95): the bio, and its version. */
        public String bio = "";
        public UUID bioVersion = UUID.randomUUID();
        /** NetworkUtils.Status ordinal sent by ConnectionStatusNotice (23). */
        public long status;
        public final Set<UUID> friends = new LinkedHashSet<>();
        /** Friend requests: who asked this user, and whom this user asked. */
        public final Set<UUID> invitationsIn = new LinkedHashSet<>();
        public final Set<UUID> invitationsOut = new LinkedHashSet<>();
        public final Set<UUID> blocked = new LinkedHashSet<>();
        /** Plato ids blocked from public rooms (BelberixIdPacket 1). */
        public final Set<String> blockedNames = new LinkedHashSet<>();
        /** Versions of the friend and blocked lists; the hello carries the ones the client has. */
        public UUID friendsVersion = UUID.randomUUID();
        public UUID blockedVersion = UUID.randomUUID();
        /** Version of this user's group list (private groups and rooms, VersionedEntries). */
        public UUID groupsVersion = UUID.randomUUID();
        /** Users and groups whose conversation this user has open (WatchedProfileMessage 20). */
        public final Set<UUID> watching = ConcurrentHashMap.newKeySet();
        /** The factors this user's client answered to each backflush number (ChunksPacket 64). */
        public final List<List<java.math.BigInteger>> backflushAnswers = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** Coins held, and the items bought: each {sku, purchase time, last used, equipped 0/1}. */
        public long coins;
        public final List<long[]> inventory = new java.util.concurrent.CopyOnWriteArrayList<>();
        public UUID inventoryVersion = UUID.randomUUID();
        /** Store receipts as the client sent them (SubscriptionTokenMessage 74): package, store id, token. */
        public final List<String[]> receipts = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** Experience points by game type id (GroupRenameEvent 54 asks for them). */
        public final Map<String, Long> xp = new ConcurrentHashMap<>();
        /** Addressees whose notifications this user turned off (WhisperPacket 34), and its version. */
        public final Set<UUID> suppressed = new LinkedHashSet<>();
        public UUID suppressedVersion = UUID.randomUUID();
        /** The pools this user is searching for a match in (PoolRequest 19). */
        public final Set<String> searching = ConcurrentHashMap.newKeySet();
        /** The user's rating in each pool of a rated game played (Pools.rate); none before it. */
        public final Map<String, Long> ratings = new ConcurrentHashMap<>();
        /** The device's push token (TokenMessage 15), null until the app sends one. */
        public String pushToken;

        User(UUID id) {
            this.id = id;
        }
    }

    /** A private group: its members with their role (Group.Details.MemberType ordinal). */
    public static class Group {
        public static final int MEMBER = 0, ADMIN = 1, OWNER = 2;
        public final UUID id;
        public UUID version = UUID.randomUUID();
        public String name;
        public String description = "";
        public String pictureToken;
        /** Its maker's policies (GroupAcl bytes, DefinitionPacket field 13); null: the defaults. */
        public byte[] acl;
        public UUID owner;
        public final Map<UUID, Integer> members = new LinkedHashMap<>();
        public final Set<UUID> invited = new LinkedHashSet<>();
        /** The members whose app has the group's screen open (followPrivateGroup until unsubscribeGroup). */
        public final Set<UUID> followers = new LinkedHashSet<>();
        public final List<Message> messages = new ArrayList<>();
        /** The game sessions opened as tables in this group (Tables). */
        public final Set<UUID> tables = new LinkedHashSet<>();

        Group(UUID id) {
            this.id = id;
        }
    }

    /** A public room: who follows it, and what was said in it. */
    public static class Room {
        public final UUID id;
        public String name;
        public String description = "";
        public final Set<UUID> members = new LinkedHashSet<>();
        public final List<Message> messages = new ArrayList<>();
        /** The game sessions opened as tables in this room (Tables). */
        public final Set<UUID> tables = new LinkedHashSet<>();

        Room(UUID id) {
            this.id = id;
        }
    }

    /** A game session: its game type, the players by seat, and the moves in order. */
    public static class GameSession {
        public final UUID id;
        public String gameType;
        public long protocolVersion;
        public byte[] settings;
        /** The state the app's game starts from; the stand-in knows no game rules, so it stays empty. */
        public byte[] state = new byte[0];
        public final Map<Integer, UUID> seats = new LinkedHashMap<>();
        /** How many seats the game has: its maker and those invited (a game with one user has two). */
        public int size;
        public final List<Move> moves = new ArrayList<>();
        /** Who has the game open (PSessionIdRequest 7) and gets its moves. */
        public final Set<UUID> watchers = new LinkedHashSet<>();
        public boolean finished;
        /** The seats by place when the game ended (first place first). */
        public int[][] finishOrder;
        /** The pool whose matchmaker made the game (Pools.search), else null. */
        public String pool;
        /** A table's chat, the group its maker names (GameSettingsPacket 61), else null. */
        public UUID chat;

        GameSession(UUID id) {
            this.id = id;
        }
    }

    /** A move as its player sent it (MoveRequest): JSON bytes and an optional extra. */
    public static class Move {
        public final UUID from;
        public final byte[] move;
        public final byte[] extra;

        public Move(UUID from, byte[] move, byte[] extra) {
            this.from = from;
            this.move = move;
            this.extra = extra;
        }
    }

    /** A chat line kept for an addressee: a user (toGroup false) or a group/room. */
    public static class Message {
        public final long id;
        public final UUID from;
        public final UUID to;
        public final boolean toGroup;
        public final String text;
        public final long time;

        public Message(long id, UUID from, UUID to, boolean toGroup, String text, long time) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.toGroup = toGroup;
            this.text = text;
            this.time = time;
        }
    }

    public final Map<UUID, User> users = new ConcurrentHashMap<>();
    /** What the server would have mailed: the last one-time code sent to each address. */
    public final Map<String, String> mailbox = new ConcurrentHashMap<>();
    /** Addresses with an account backed up to them (Accounts). */
    public final Map<String, UUID> backedUp = new ConcurrentHashMap<>();
    /** Tokens handed out for HTTP uploads (UploadTokenRequest 30); an upload must carry one. */
    public final Set<String> uploadTokens = ConcurrentHashMap.newKeySet();
    public final Map<UUID, Group> groups = new ConcurrentHashMap<>();
    public final Map<UUID, Room> rooms = new ConcurrentHashMap<>();
    public final Map<UUID, GameSession> games = new ConcurrentHashMap<>();
    /** Messages for users who were offline, by recipient; sent after their next hello. */
    public final Map<UUID, List<BaseMessage>> pending = new ConcurrentHashMap<>();
    /** Who is connected now. */
    public final Map<UUID, ClientConnection> online = new ConcurrentHashMap<>();
    /** Version of the URIs sent in UploadUrisPacket; the hello carries the one the client has. */
    public final UUID environmentVersion = UUID.randomUUID();
    /** Versions of the game list and of the shop catalogue the HTTP side serves. */
    public final UUID gamesVersion = UUID.randomUUID();
    /** Version of the level curves (LevelsRequest 51), and the one curve the listed game uses. */
    public final UUID levelsVersion = UUID.randomUUID();
    public final UUID levelCurve = UUID.randomUUID();
    public final UUID catalogVersion = UUID.randomUUID();
    /**
     * The shop catalogue served as catalog.json: one JSON object per SKU, as CatalogDownloader
     * reads them (sku, title, description, category, android_relations, price, ...). Empty at
     * start: the stand-in sells nothing until items are put here.
     */
    public final List<String> catalog = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * App builds (their hello's buildVersion) the server no longer serves: their hello is answered
     * with MustUpgradeMessage, the app's "must update", and the connection ends.
     */
    public final Set<String> outdatedBuilds = ConcurrentHashMap.newKeySet();
    /**
     * The matchmaking pools, by id: each pool's JSON as the app's Conversation reads it (title,
     * gameTypeId, playerLimit, ...). Empty at start; poolsVersion changes when the operator
     * changes the list (the hello carries the version the client has).
     */
    public final Map<String, String> pools = new ConcurrentHashMap<>();
    public volatile UUID poolsVersion = UUID.randomUUID();
    /** Server ids of chat and group messages. */
    public final AtomicLong messageIds = new AtomicLong(System.currentTimeMillis());

    public ServerState() {
        // Public rooms are made by the operator, not by clients; the stand-in starts with one.
        Room lobby = new Room(UUID.randomUUID());
        lobby.name = "Lobby";
        lobby.description = "Stand-in server room";
        rooms.put(lobby.id, lobby);
        // And with one pool of its rated game (StandInServer.makeFiles).
        pools.put("rated-1", "{\"title\":\"Rated match\",\"gameTypeId\":\"rated\",\"playerLimit\":2}");
    }

    /** The users who have a score (not null), the highest first: a board's order. */
    public List<User> ranked(java.util.function.Function<User, Long> score) {
        List<User> ranked = new ArrayList<>();
        for (User u : users.values())
            if (score.apply(u) != null)
                ranked.add(u);
        ranked.sort((a, b) -> Long.compare(score.apply(b), score.apply(a)));
        return ranked;
    }

    /** The user others see under this public id (rooms), or null. */
    public User byPublicId(UUID publicId) {
        for (User u : users.values())
            if (u.publicId.equals(publicId))
                return u;
        return null;
    }

    /** The user with this id, made on first sight with a name taken from the id. */
    public synchronized User user(UUID id) {
        User user = users.get(id);
        if (user == null) {
            user = new User(id);
            user.plid = "player" + Long.toHexString(id.lower & 0xFFFFFFL);
            user.name = user.plid;
            users.put(id, user);
        }
        return user;
    }
}
