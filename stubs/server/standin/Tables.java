package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import plato.lib.common.UUID;
import unnamed.Addressed;
import unnamed.BaseMessage;
import unnamed.DiscoverableGameContext;
import unnamed.GameListPacket;
import unnamed.GroupState;
import unnamed.SessionSetup;
import unnamed.UserProfileMessage;
import unnamed.UserProfilePacket;
import unnamed.PublicGroupTablesMessage;
import unnamed.NamedVersionPacket;
import unnamed.UserProfile;

/**
 * Game tables in public rooms: a follower opens one (GameSettingsPacket 61) and others sit at it
 * (JoinTableRequest 53). A room's tables go out as PublicGroupTablesMessage (the whole list, active).
 */
class Tables {

    /**
     * GameSettingsPacket 61: a new table in a room (or a private group of the user's, whose other
     * members get the game's invitation, under the table's chat), its maker in seat 0, one seat
     * free. Its chat is the group its maker names.
     */
    static void open(ClientConnection c, UUID roomId, UUID sessionId, UUID chat, String gameType, long protocolVersion,
                     byte[] settings, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.Room room = state.rooms.get(roomId);
        ServerState.Group group = state.groups.get(roomId);
        ServerState.GameSession session = new ServerState.GameSession(sessionId);
        synchronized (state) {
            if (room == null ? group == null || !group.members.containsKey(c.user.id) : !room.members.contains(c.user.id)) {
                c.reply(timestamp, Messages.error("You must be following this room to do that"));
                return;
            }
            session.gameType = gameType;
            session.protocolVersion = protocolVersion;
            session.settings = settings;
            session.size = 2;
            session.chat = chat;
            session.seats.put(0, c.user.id);
            state.games.put(sessionId, session);
            (room != null ? room.tables : group.tables).add(sessionId);
        }
        if (room == null) {
            for (UUID member : new ArrayList<>(group.members.keySet()))
                if (!member.equals(c.user.id))
                    Games.offer(c, session, member, chat, System.currentTimeMillis());
            c.reply(timestamp, list(state, group.id, group.name, group.description, group.tables));
            return;
        }
        c.reply(timestamp, list(state, room));
        push(c, room);
    }

    /**
     * JoinTableRequest 53: the user sits at a room's table, in its lowest free seat. The table's
     * players get the session and its seats (SessionStateMessage, PlayerSessionJoin), as when a
     * game invitation is accepted.
     */
    static void sit(ClientConnection c, UUID sessionId, UUID roomId, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.Room room = state.rooms.get(roomId);
        ServerState.GameSession session = state.games.get(sessionId);
        Set<UUID> players;
        synchronized (state) {
            if (room == null || session == null || !room.tables.contains(sessionId) || !room.members.contains(c.user.id)) {
                c.reply(timestamp, Messages.error("You must be following this room to do that"));
                return;
            }
            if (!session.seats.containsValue(c.user.id)) {
                if (session.seats.size() >= session.size) {
                    c.reply(timestamp, Messages.error("The table is full"));
                    return;
                }
                int seat = 0;
                while (session.seats.containsKey(seat))
                    seat++;
                session.seats.put(seat, c.user.id);
            }
            players = new LinkedHashSet<>(session.seats.values());
        }
        c.reply(timestamp, list(state, room));
        push(c, room);
        for (UUID player : players)
            for (BaseMessage m : Games.stateMessages(state, session))
                c.server.deliver(player, m);
    }

    /** Sends the room's tables to its other followers who are online. */
    private static void push(ClientConnection c, ServerState.Room room) throws IOException {
        List<UUID> to;
        synchronized (c.server.state) {
            to = new ArrayList<>(room.members);
        }
        for (UUID u : to) {
            ClientConnection other = c.server.state.online.get(u);
            if (other != null && other != c)
                other.send(list(c.server.state, room));
        }
    }

    /**
     * A table's seat was left (Groups.member) or its game ended (Games.finish): the tables of its
     * room, if it is a room's, go again to the room's followers who are online.
     */
    static void push(StandInServer server, UUID sessionId) {
        for (ServerState.Room room : server.state.rooms.values()) {
            List<UUID> to;
            synchronized (server.state) {
                to = room.tables.contains(sessionId) ? new ArrayList<>(room.members) : new ArrayList<>();
            }
            for (UUID u : to)
                Chat.sendIfOnline(server, u, list(server.state, room));
        }
    }

    /**
     * ProjectionNotice 96 (NetworkUtils.followGameList, the game hub's casual games): the open
     * tables of this game type in the rooms, as GameListPacket 0x54 (the whole list, enabled):
     * each its session, game, settings, free seats and players, in its room.
     */
    static void discoverable(ClientConnection c, String gameListId, long timestamp) throws IOException {
        ServerState state = c.server.state;
        List<DiscoverableGameContext> items = new ArrayList<>();
        synchronized (state) {
            for (ServerState.Room room : state.rooms.values())
                for (UUID id : room.tables) {
                    ServerState.GameSession s = state.games.get(id);
                    if (s == null || s.finished || !s.gameType.equals(gameListId))
                        continue;
                    SessionSetup setup = new SessionSetup();
                    setup.psessionId = Messages.id(s.id);
                    setup.game = Games.game(s);
                    setup.settings = s.settings != null ? s.settings : "{}".getBytes();
                    setup.setExpiry(s.size - s.seats.size());
                    List<UserProfileMessage> players = new ArrayList<>();
                    for (UUID u : s.seats.values()) {
                        UserProfilePacket p = new UserProfilePacket();
                        p.id = Messages.id(u);
                        p.profile = Messages.profile(state.user(u));
                        UserProfileMessage m = new UserProfileMessage();
                        m.setProfile(p);
                        players.add(m);
                    }
                    setup.setPlayers(players.toArray(new UserProfileMessage[0]));
                    Addressed context = new Addressed();
                    context.setAddressee(Messages.group(room.id));
                    DiscoverableGameContext item = new DiscoverableGameContext();
                    item.discoverableGame = setup;
                    item.context = context;
                    items.add(item);
                }
        }
        GameListPacket m = new GameListPacket();
        m.setItems(items.toArray(new DiscoverableGameContext[0]));
        m.setEnabled(true);
        m.gameListId = gameListId;
        c.reply(timestamp, m);
    }

    /** The table whose chat this is, or null. */
    static ServerState.GameSession byChat(ServerState state, UUID chat) {
        synchronized (state) {
            for (ServerState.GameSession s : state.games.values())
                if (chat.equals(s.chat))
                    return s;
        }
        return null;
    }

    static PublicGroupTablesMessage list(ServerState state, ServerState.Room room) {
        return list(state, room.id, room.name, room.description, room.tables);
    }

    /**
     * A room's (or group's) tables with someone seated: for each, its game, settings, chat, its
     * first player seated and who sits, and the free seats.
     */
    static PublicGroupTablesMessage list(ServerState state, UUID roomId, String name, String description, Set<UUID> tables) {
        List<GroupState> items = new ArrayList<>();
        synchronized (state) {
            for (UUID id : tables) {
                ServerState.GameSession s = state.games.get(id);
                if (s == null || s.finished || s.seats.isEmpty())
                    continue;
                GroupState g = new GroupState();
                g.psessionId = Messages.id(s.id);
                g.game = Games.game(s);
                g.settings = s.settings != null ? s.settings : "{}".getBytes();
                g.groupId = Messages.id(s.chat);
                NamedVersionPacket p = new NamedVersionPacket();
                p.setVersion(Messages.id(s.id));
                p.setName(name);
                p.setDescription(description);
                g.groupProfile = p;
                g.setUserProfile(Messages.profile(state.user(s.seats.values().iterator().next())));
                g.setSequence(s.size - s.seats.size());
                List<UserProfile> members = new ArrayList<>();
                for (UUID u : s.seats.values())
                    members.add(Messages.profile(state.user(u)));
                g.setMembers(members.toArray(new UserProfile[0]));
                items.add(g);
            }
        }
        PublicGroupTablesMessage m = new PublicGroupTablesMessage();
        Messages.set(m, "active", true);
        Messages.set(m, "items", items.toArray(new GroupState[0]));
        m.publicGroupId = Messages.id(roomId);
        return m;
    }
}
