package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import plato.lib.common.UUID;
import unnamed.BaseMessage;
import unnamed.BasePoopEvent;
import unnamed.SuccessReply;
import unnamed.EntryListMessage;
import unnamed.FlaggedMessage;
import unnamed.GameSessionPacket;
import unnamed.GameSettingsMessage;
import unnamed.GroupMessage;
import unnamed.IdTimestampMessage;
import unnamed.ItemListPayload;
import unnamed.ItemsPacket;
import unnamed.MovePacket;
import unnamed.PlayerSessionJoin;
import unnamed.PoopIndexedRecord;
import unnamed.PoopOutput;
import unnamed.SessionInfoMessage;
import unnamed.SyncStateMessage;
import unnamed.GameLevelRequest;
import unnamed.GameCatalog;
import unnamed.GameStateMessage;
import unnamed.ItemMessage;
import unnamed.UserStateEvent;
import unnamed.GameStatePacket;
import unnamed.ProfileSyncMessage;
import unnamed.PsessionMoveMessage;
import unnamed.SeatList;
import unnamed.SessionIdentityMessage;
import unnamed.SessionUserMessage;
import unnamed.SessionStateMessage;
import unnamed.UuidMessage;

/**
 * Game sessions: invitations, acceptance (a seat), the session's state and seats, and moves
 * relayed between the players in order. The stand-in knows no game rules: it keeps the moves,
 * not a computed state, and never ends a game by itself.
 */
final class Games {

    private Games() {
    }

    /**
     * SessionJoinPacket 2 (PSessionInvitationMessage): a new session with its maker in seat 0,
     * offered to a user (or a private group's members), who get a GameSettingsMessage from the
     * maker with the game and its settings.
     */
    static void invite(ClientConnection c, BasePoopEvent destination, UUID sessionId, long time,
                       String gameType, long protocolVersion, byte[] settings, long timestamp) throws IOException {
        ServerState state = c.server.state;
        UUID to = Messages.uuid(destination.getId());
        boolean toGroup = destination instanceof GroupMessage;
        ServerState.GameSession session;
        List<UUID> invitees = new ArrayList<>();
        synchronized (state) {
            session = state.games.get(sessionId);
            if (session == null) {
                session = new ServerState.GameSession(sessionId);
                session.gameType = gameType;
                session.protocolVersion = protocolVersion;
                session.settings = settings;
                session.seats.put(0, c.user.id);
                state.games.put(sessionId, session);
            }
            if (toGroup) {
                ServerState.Group group = state.groups.get(to);
                if (group != null)
                    for (UUID member : group.members.keySet())
                        if (!member.equals(c.user.id))
                            invitees.add(member);
            } else {
                invitees.add(to);
            }
            session.size = Math.max(session.size, 1 + invitees.size());
        }
        for (UUID invitee : invitees)
            offer(c, session, invitee, toGroup ? to : null, time);
        c.reply(timestamp, new SuccessReply());
    }

    /** The session's invitation (GameSettingsMessage from its maker, under the group if any) to one user. */
    static void offer(ClientConnection c, ServerState.GameSession session, UUID invitee, UUID group, long time) {
        GameSettingsMessage m = new GameSettingsMessage();
        session(m, session);
        m.setGame(game(session));
        m.setSettings(session.settings);
        m.setRevision(0);
        c.server.deliver(invitee, Messages.address(m, c.server.state, c.user, group, time));
    }

    /**
     * SessionFlagMessage 3 (AcceptanceMessage): the invited user accepts (takes the next free
     * seat) or declines. The players get a FlaggedMessage with the answer from this user; on
     * acceptance everyone seated gets the session and its seats.
     */
    static void answer(ClientConnection c, UUID sessionId, boolean accepted, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.GameSession session = state.games.get(sessionId);
        if (session == null) {
            c.reply(timestamp, Messages.error("This game does not exist"));
            return;
        }
        Set<UUID> players;
        synchronized (state) {
            if (accepted && !session.seats.containsValue(c.user.id))
                session.seats.put(session.seats.size(), c.user.id);
            players = new LinkedHashSet<>(session.seats.values());
        }
        for (UUID player : players) {
            if (player.equals(c.user.id))
                continue;
            FlaggedMessage m = new FlaggedMessage();
            session(m, session);
            Messages.set(m, "enabled", accepted);
            c.server.deliver(player, Messages.address(m, state, c.user, null, 0));
        }
        c.reply(timestamp, new SuccessReply());
        if (accepted)
            for (UUID player : players)
                for (BaseMessage m : stateMessages(state, session))
                    c.server.deliver(player, m);
    }

    /**
     * PSessionIdRequest 7 (the game screen opened or reconnected): the user now follows the
     * session's moves, and gets its state, seats, the game's state and players (ItemsPacket,
     * which starts the app's open game) and the moves so far.
     */
    static void join(ClientConnection c, UUID sessionId) throws IOException {
        ServerState state = c.server.state;
        ServerState.GameSession session = state.games.get(sessionId);
        if (session == null)
            return;
        List<BaseMessage> out = new ArrayList<>();
        Set<UUID> others;
        synchronized (state) {
            others = session.watchers.add(c.user.id) ? new LinkedHashSet<>(session.watchers) : new LinkedHashSet<>();
            out.addAll(stateMessages(state, session));
            out.add(items(session));
            for (int i = 0; i < session.moves.size(); i++)
                out.add(move(session, seatOf(session, session.moves.get(i).from), i, session.moves.get(i).move,
                        session.moves.get(i).extra));
        }
        for (BaseMessage m : out)
            c.send(m);
        // The others who have the game open see this user come in (SessionUserMessage 2).
        for (UUID other : others)
            if (!other.equals(c.user.id)) {
                SessionUserMessage m = new SessionUserMessage();
                m.setPsessionId(Messages.id(session.id));
                m.setUserId(Messages.id(c.user.id));
                Chat.sendIfOnline(c.server, other, m);
            }
    }

    /**
     * SessionOnlyPacket 8 (ignorePSession): the user no longer follows the session; the others who
     * have it open see the user go (SessionIdentityMessage 3).
     */
    static void leave(ClientConnection c, UUID sessionId) {
        ServerState.GameSession session = c.server.state.games.get(sessionId);
        if (session != null) {
            Set<UUID> others;
            synchronized (c.server.state) {
                others = session.watchers.remove(c.user.id) ? new LinkedHashSet<>(session.watchers) : new LinkedHashSet<>();
            }
            for (UUID other : others) {
                SessionIdentityMessage m = new SessionIdentityMessage();
                m.setSessionId(Messages.id(session.id));
                m.setUserId(Messages.id(c.user.id));
                Chat.sendIfOnline(c.server, other, m);
            }
        }
    }

    /** SessionPacket 13 (NetworkUtils.fetchPSession): the session's state. */
    static void fetch(ClientConnection c, UUID sessionId, long timestamp) throws IOException {
        ServerState.GameSession session = c.server.state.games.get(sessionId);
        if (session == null) {
            c.reply(timestamp, Messages.error("This game does not exist"));
            return;
        }
        c.reply(timestamp, sessionState(c.server.state, session));
    }

    /**
     * MoveRequest 9 (MoveMessage): a player's move (JSON bytes), kept in order. The other players
     * get it as MovePacket 9 from the mover (kept for them while offline), which the app files in
     * the chat and applies to the open game or the stored session; followers online who do not
     * play get PsessionMoveMessage (timestamp = the mover's seat, moveNumber = its place in the
     * game). Moves so far are replayed when the game screen opens (join).
     */
    static void move(ClientConnection c, UUID sessionId, byte[] move, byte[] extra, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.GameSession session = state.games.get(sessionId);
        if (session == null || !session.seats.containsValue(c.user.id)) {
            c.reply(timestamp, Messages.error("You are not playing this game"));
            return;
        }
        Set<UUID> players;
        Set<UUID> to;
        int number;
        int seat;
        synchronized (state) {
            number = session.moves.size();
            session.moves.add(new ServerState.Move(c.user.id, move, extra));
            seat = seatOf(session, c.user.id);
            players = new LinkedHashSet<>(session.seats.values());
            to = new LinkedHashSet<>(session.watchers);
            to.removeAll(players);
        }
        c.reply(timestamp, new SuccessReply());
        for (UUID player : players)
            if (!player.equals(c.user.id))
                c.server.deliver(player, Messages.address(movePacket(session, seat, number, move, extra), state, c.user, null, 0));
        for (UUID follower : to)
            Chat.sendIfOnline(c.server, follower, move(session, seat, number, move, extra));
    }

    /**
     * The game ends (the real server's rules decide when; the stand-in is told): the finish order
     * (seats by place) and each seat's record in the game type go to each player as
     * EntryListMessage 0x25, filed under the other player (a private group's game under the
     * group, as invitations are), followed by the XP the game earned them (GameStatePacket 0x42).
     * A pool's game names its pool and rates its players (Pools.rate).
     */
    public static void finish(StandInServer server, UUID sessionId, int[][] finishOrder) {
        ServerState state = server.state;
        ServerState.GameSession session = state.games.get(sessionId);
        List<UUID> players;
        synchronized (state) {
            session.finished = true;
            session.finishOrder = finishOrder;
            players = new ArrayList<>(session.seats.values());
        }
        Tables.push(server, sessionId);
        SeatList[] places = new SeatList[finishOrder.length];
        for (int i = 0; i < places.length; i++) {
            places[i] = new SeatList();
            long[] seats = new long[finishOrder[i].length];
            for (int j = 0; j < seats.length; j++)
                seats[j] = finishOrder[i][j];
            places[i].setSeats(seats);
        }
        ItemListPayload order = new ItemListPayload();
        order.setItems(places);
        // Each seat's record in this game type so far, this game included.
        EntryListMessage.Entry[] entries = new EntryListMessage.Entry[players.size()];
        for (int i = 0; i < entries.length; i++) {
            long[] record = record(state, players.get(i), session.gameType);
            entries[i] = new EntryListMessage.Entry();
            entries[i].setRoomId(record[0]);
            entries[i].setUserId(record[1]);
            entries[i].setTimestamp(record[2]);
            entries[i].setUuid(Messages.id(players.get(i)));
        }
        // A pool's game: each seat's new rating, its change and the rank in the pool.
        long[] change = session.pool == null ? null : Pools.rate(server, session.pool, players, finishOrder);
        for (int i = 0; change != null && i < entries.length; i++) {
            entries[i].setStartValue(state.user(players.get(i)).ratings.get(session.pool));
            entries[i].setEndValue(change[i]);
            entries[i].setCount(Pools.rank(state, session.pool, players.get(i)));
        }
        for (UUID player : players) {
            UUID other = player;
            for (UUID p : players)
                if (!p.equals(player))
                    other = p;
            EntryListMessage m = new EntryListMessage();
            session(m, session);
            m.setTurn(Messages.set(new SeatList(), "seats", new long[0]));
            m.setFinishOrder(order);
            m.setEntries(entries);
            m.setName(session.pool);
            server.deliver(player, Messages.address(m, state, state.user(other), null, 0));
            // The XP the game earned: 150 for first place, 50 otherwise (GameStatePacket 66:
            // gameId, the user's XP now, the XP earned, the reason 0 = a game played).
            long earned = 50;
            for (int s : finishOrder.length > 0 ? finishOrder[0] : new int[0])
                if (player.equals(session.seats.get(s)))
                    earned = 150;
            long total = state.user(player).xp.merge(session.gameType, earned, Long::sum);
            GameStatePacket xp = new GameStatePacket();
            xp.gameId = session.gameType;
            xp.setStartTime(total);
            xp.setEndTime(earned);
            xp.setLastActive(0);
            server.deliver(player, Messages.address(xp, state, state.user(other), null, 0));
        }
    }

    /**
     * MessageNotice 63 (NetworkUtils.fetchGameStats / fetchUserGameStats): a user's games of a
     * game type as ProfileSyncMessage: played, won (first place), drawn (first place shared); asked
     * for a pool, its id (payload) and the user's rating (sequence) and rank (flags) in it, both
     * left unset (the app's "none") for a user not rated there.
     */
    static void stats(ClientConnection c, UUID user, String gameType, String pool, long timestamp) throws IOException {
        long[] record = record(c.server.state, user, gameType);
        ProfileSyncMessage m = new ProfileSyncMessage();
        m.setCreatedAt(record[0]);
        m.setUpdatedAt(record[1]);
        m.setExpiresAt(record[2]);
        Long rating = pool != null ? c.server.state.user(user).ratings.get(pool) : null;
        m.setPayload(pool);
        if (rating != null) {
            m.setSequence(rating);
            m.setFlags(Pools.rank(c.server.state, pool, user));
        }
        c.reply(timestamp, m);
    }

    /**
     * GameVersionMessage 91 (LeaderBoardManager: a game's custom board, or users' ranks on it):
     * the users ranked by their XP in the game type, the most first, as ItemMessage 0x51 with the
     * board (GameCatalog: the board id as id and title) whose entries are UserStateEvents (rank,
     * user, profile, the XP as score): the named users' entries, or count entries from offset.
     */
    static void ranking(ClientConnection c, String gameType, long count, String boardId, List<UUID> users, long offset, long timestamp) throws IOException {
        ServerState state = c.server.state;
        List<ServerState.User> ranked = state.ranked(u -> u.xp.get(gameType));
        List<UserStateEvent> entries = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            ServerState.User u = ranked.get(i);
            if (users != null ? !users.contains(u.id) : i < offset || entries.size() >= count)
                continue;
            UserStateEvent e = new UserStateEvent();
            e.setTimestamp(i + 1);
            e.setUserId(Messages.id(u.id));
            e.setRevision(0);
            e.setProfile(Messages.profile(u));
            e.setLastSeenTime(u.xp.get(gameType));
            entries.add(e);
        }
        GameCatalog board = new GameCatalog();
        board.setId(boardId);
        board.setTitle(boardId);
        board.setFormat("");
        board.setVersion(Messages.id(UUID.randomUUID()));
        board.setItems(entries.toArray(new UserStateEvent[0]));
        GameStateMessage state2 = new GameStateMessage();
        state2.setGameId(gameType);
        state2.setGames(new GameCatalog[] {board});
        ItemMessage m = new ItemMessage();
        m.setGameState(state2);
        c.reply(timestamp, m);
    }

    /** A user's finished games of a game type: played, won (first place alone), drawn (first place shared). */
    private static long[] record(ServerState state, UUID user, String gameType) {
        long[] record = new long[3];
        synchronized (state) {
            for (ServerState.GameSession session : state.games.values()) {
                int seat = seatOf(session, user);
                if (!session.finished || seat < 0 || !gameType.equals(session.gameType))
                    continue;
                record[0]++;
                int[] first = session.finishOrder.length > 0 ? session.finishOrder[0] : new int[0];
                for (int s : first)
                    if (s == seat)
                        record[first.length > 1 ? 2 : 1]++;
            }
        }
        return record;
    }

    /**
     * The level curves (SyncStateMessage 0x3F): one curve of ten levels of 100 XP each (level 9,
     * the last one without unlimited levels, ends at 899), used by the listed game. Each level is a
     * SessionInfoMessage: level, lowest XP, highest XP, title.
     */
    static SyncStateMessage levels(ServerState state) throws IOException {
        SessionInfoMessage[] tiers = new SessionInfoMessage[10];
        for (int i = 0; i < tiers.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PoopOutput out = new PoopOutput(bytes);
            out.writeVarLong(i + 1);
            out.writeVarLong(i * 100);
            out.writeVarLong(i * 100 + 99);
            out.writeVarLong(6);
            out.writeString("Level " + (i + 1));
            out.writeVarLong(0);
            out.flush();
            tiers[i] = SessionInfoMessage.Companion.parse(Requests.nested(bytes.toByteArray()));
        }
        PoopIndexedRecord curve = new PoopIndexedRecord();
        curve.index = Messages.id(state.levelCurve);
        curve.setItems(tiers);
        GameLevelRequest board = new GameLevelRequest();
        board.gameId = "placeholder";
        board.levelCurveIndex = Messages.id(state.levelCurve);
        SyncStateMessage m = new SyncStateMessage();
        m.version = Messages.id(state.levelsVersion);
        m.setEntries(new PoopIndexedRecord[] {curve});
        m.setExtras(new GameLevelRequest[] {board});
        return m;
    }

    private static PsessionMoveMessage move(ServerState.GameSession session, int seat, int number, byte[] move, byte[] extra) {
        PsessionMoveMessage m = new PsessionMoveMessage();
        m.setPsessionId(Messages.id(session.id));
        m.setTimestamp(seat);
        m.setMove(move);
        m.setMoveNumber(number);
        m.setExtra(extra);
        return m;
    }

    /**
     * A move as a player's MovePacket 9: the session, on turn the seats other than the mover's
     * (the stand-in knows no rules), the move, its place in the game (moveNumber) and its extra
     * (payload2); no session text.
     */
    private static MovePacket movePacket(ServerState.GameSession session, int seat, int number, byte[] move, byte[] extra) {
        MovePacket m = new MovePacket();
        m.setPsessionId(Messages.id(session.id));
        SeatList turn = new SeatList();
        turn.setSeats(session.seats.keySet().stream().filter(s -> s != seat).mapToLong(s -> s).toArray());
        m.setTurn(turn);
        m.setText("");
        m.setMove(move);
        m.setMoveNumber(number);
        m.setPayload2(extra);
        return m;
    }

    /** The game's state and its players by seat, a seat not yet taken without one (ItemsPacket 4). */
    private static ItemsPacket items(ServerState.GameSession session) {
        ItemsPacket m = new ItemsPacket();
        m.setPsessionId(Messages.id(session.id));
        m.setState(session.state);
        UuidMessage[] players = new UuidMessage[Math.max(session.size, session.seats.size())];
        for (int i = 0; i < players.length; i++)
            players[i] = new UuidMessage();
        for (Map.Entry<Integer, UUID> seat : session.seats.entrySet())
            Messages.set(players[seat.getKey()], "uuid", Messages.id(seat.getValue()));
        m.setItems(players);
        return m;
    }

    private static int seatOf(ServerState.GameSession session, UUID user) {
        for (Map.Entry<Integer, UUID> seat : session.seats.entrySet())
            if (seat.getValue().equals(user))
                return seat.getKey();
        return -1;
    }

    /** The session (SessionStateMessage 0x10) followed by one PlayerSessionJoin per seat. */
    static List<BaseMessage> stateMessages(ServerState state, ServerState.GameSession session) {
        List<BaseMessage> out = new ArrayList<>();
        synchronized (state) {
            out.add(sessionState(state, session));
            for (Map.Entry<Integer, UUID> seat : session.seats.entrySet()) {
                PlayerSessionJoin j = new PlayerSessionJoin();
                j.setPsessionId(Messages.id(session.id));
                j.setSequence(seat.getKey());
                j.setUserId(Messages.id(seat.getValue()));
                out.add(j);
            }
        }
        return out;
    }

    private static SessionStateMessage sessionState(ServerState state, ServerState.GameSession session) {
        SessionStateMessage m = new SessionStateMessage();
        synchronized (state) {
            m.setSessionId(Messages.id(session.id));
            m.setGame(game(session));
            UuidMessage[] participants = new UuidMessage[session.seats.size()];
            for (Map.Entry<Integer, UUID> seat : session.seats.entrySet())
                participants[seat.getKey()] = Messages.set(new UuidMessage(), "uuid", Messages.id(seat.getValue()));
            m.setParticipants(participants);
            m.setState(session.state);
        }
        return m;
    }

    /** The session's game type and its protocol version, as invitations and tables carry them. */
    static IdTimestampMessage game(ServerState.GameSession session) {
        IdTimestampMessage game = new IdTimestampMessage();
        game.setId(session.gameType);
        game.setTimestamp(session.protocolVersion);
        return game;
    }

    /** The session id and the seats (all seated players are "on turn": no rules are known). */
    static void session(GameSessionPacket m, ServerState.GameSession session) {
        m.setPsessionId(Messages.id(session.id));
        SeatList seats = new SeatList();
        long[] all = new long[session.seats.size()];
        for (int i = 0; i < all.length; i++)
            all[i] = i;
        seats.setSeats(all);
        m.setTurn(seats);
    }
}
