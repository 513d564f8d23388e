package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import plato.lib.common.UUID;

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
        /** The id others see (NamedRequest.owner). */
        public final UUID publicId = UUID.randomUUID();
        /** The hello's serverTime field, which the app fills with its auth token. */
        public long token;
        /** The hello's sequence field, which the app fills with its device id. */
        public long deviceId;
        public String languageCode;
        /** NetworkUtils.Status ordinal sent by TimestampMessage2 (23). */
        public long status;
        public final Set<UUID> friends = new LinkedHashSet<>();
        /** Friend requests: who asked this user, and whom this user asked. */
        public final Set<UUID> invitationsIn = new LinkedHashSet<>();
        public final Set<UUID> invitationsOut = new LinkedHashSet<>();
        public final Set<UUID> blocked = new LinkedHashSet<>();

        User(UUID id) {
            this.id = id;
        }
    }

    /** A private group: its members with their role. */
    public static class Group {
        public final UUID id;
        public UUID version = UUID.randomUUID();
        public String name;
        public String pictureToken;
        public UUID owner;
        public final Map<UUID, Integer> members = new LinkedHashMap<>();
        public final List<Message> messages = new ArrayList<>();

        Group(UUID id) {
            this.id = id;
        }
    }

    /** A public room: who follows it, and what was said in it. */
    public static class Room {
        public final UUID id;
        public String name;
        public final Set<UUID> members = new LinkedHashSet<>();
        public final List<Message> messages = new ArrayList<>();

        Room(UUID id) {
            this.id = id;
        }
    }

    /** A game session: its game type, the players by seat, and the moves in order. */
    public static class GameSession {
        public final UUID id;
        public String gameType;
        public byte[] settings;
        public final Map<Integer, UUID> seats = new LinkedHashMap<>();
        public final List<byte[]> moves = new ArrayList<>();
        public boolean finished;

        GameSession(UUID id) {
            this.id = id;
        }
    }

    /** A chat line kept for an addressee: a user (toGroup false) or a group/room. */
    public static class Message {
        public final UUID from;
        public final UUID to;
        public final boolean toGroup;
        public final String text;
        public final long time;

        public Message(UUID from, UUID to, boolean toGroup, String text, long time) {
            this.from = from;
            this.to = to;
            this.toGroup = toGroup;
            this.text = text;
            this.time = time;
        }
    }

    public final Map<UUID, User> users = new ConcurrentHashMap<>();
    public final Map<UUID, Group> groups = new ConcurrentHashMap<>();
    public final Map<UUID, Room> rooms = new ConcurrentHashMap<>();
    public final Map<UUID, GameSession> games = new ConcurrentHashMap<>();
    /** Messages to users who were offline, by recipient. */
    public final Map<UUID, List<Message>> pending = new ConcurrentHashMap<>();
    /** Who is connected now. */
    public final Map<UUID, ClientConnection> online = new ConcurrentHashMap<>();
    /** Version of the URIs sent in UploadUrisPacket; the hello carries the one the client has. */
    public final UUID environmentVersion = UUID.randomUUID();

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
