package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import plato.lib.common.UUID;
import unnamed.BaseMessage;
import unnamed.SuccessReply;
import unnamed.UserRankingMessage;
import unnamed.GameMember;
import unnamed.GameStartMessage;
import unnamed.PlayerRank;
import unnamed.PoolIdMessage;
import unnamed.PoolIdPacket;
import unnamed.PoolKickMessage;
import unnamed.PoolList;
import unnamed.PoolListMessage;
import unnamed.PoolRankEntry;
import unnamed.VersionedItemsMessage;

/** Matchmaking pools: the list, searching in a pool, leaving it, a search that finds no match. */
public final class Pools {

    private Pools() {
    }

    /**
     * PoolList 0x20: every pool (id, its JSON as bytes) under the list's version, with the user's
     * rating in the pool as its halfDollars where the user has one.
     */
    static BaseMessage list(ServerState state, ServerState.User user) {
        List<VersionedItemsMessage.PoolListEntry> entries = new ArrayList<>();
        for (Map.Entry<String, String> pool : state.pools.entrySet()) {
            VersionedItemsMessage.PoolListEntry e = new VersionedItemsMessage.PoolListEntry();
            e.id = pool.getKey();
            Long rating = user.ratings.get(pool.getKey());
            String info = rating == null ? pool.getValue() : pool.getValue().replaceFirst("}\\s*$", ",\"halfDollars\":" + rating + "}");
            e.info = info.getBytes(StandardCharsets.UTF_8);
            entries.add(e);
        }
        PoolList list = new PoolList();
        list.version = Messages.id(state.poolsVersion);
        list.setEntries(entries.toArray(new VersionedItemsMessage.PoolListEntry[0]));
        return list;
    }

    /**
     * PoolRequest 19: the user searches this pool; told so with PoolIdMessage 0x1E. Another user
     * searching it already is matched with this one (match).
     */
    static void search(ClientConnection c, String poolId, long timestamp) throws IOException {
        if (!c.server.state.pools.containsKey(poolId)) {
            c.reply(timestamp, Messages.error("There is no such pool"));
            return;
        }
        c.user.searching.add(poolId);
        c.reply(timestamp, new SuccessReply());
        PoolIdMessage joined = new PoolIdMessage();
        joined.poolId = poolId;
        c.send(joined);
        UUID other = null;
        synchronized (c.server.state) {
            for (ServerState.User u : c.server.state.users.values())
                if (u != c.user && u.searching.remove(poolId)) {
                    c.user.searching.remove(poolId);
                    other = u.id;
                    break;
                }
        }
        if (other != null)
            match(c.server, poolId, other, c.user.id);
    }

    /**
     * Two searches of a pool matched: a two-seat session of the pool's game type (the first
     * searcher in seat 0) that keeps its pool, and to each player GameStartMessage 0x15 from the
     * other: the other's profile, the pool, the game, its settings (a JSON object) and the session.
     */
    static void match(StandInServer server, String poolId, UUID first, UUID second) {
        ServerState state = server.state;
        java.util.regex.Matcher type = java.util.regex.Pattern.compile("\"gameTypeId\"\\s*:\\s*\"([^\"]*)\"").matcher(state.pools.get(poolId));
        ServerState.GameSession session = new ServerState.GameSession(UUID.randomUUID());
        session.gameType = type.find() ? type.group(1) : "";
        session.protocolVersion = 1; // the listed games' protocol_version (StandInServer.makeFiles)
        session.settings = "{}".getBytes(StandardCharsets.UTF_8);
        session.pool = poolId;
        session.size = 2;
        session.seats.put(0, first);
        session.seats.put(1, second);
        state.games.put(session.id, session);
        for (UUID player : new UUID[] {first, second}) {
            ServerState.User other = state.user(player == first ? second : first);
            GameStartMessage m = new GameStartMessage();
            Games.session(m, session);
            m.opponent = Messages.profile(other);
            m.poolId = poolId;
            m.game = Games.game(session);
            m.settings = session.settings;
            server.deliver(player, Messages.address(m, state, other, null, 0));
        }
    }

    /** ClosePoolRequest 25: the user stops searching this pool; told so with PoolIdPacket 0x26. */
    static void leave(ClientConnection c, String poolId) throws IOException {
        c.user.searching.remove(poolId);
        PoolIdPacket left = new PoolIdPacket();
        left.poolId = poolId;
        c.send(left);
    }

    /**
     * The matchmaker gives up on a user's search: PoolKickMessage 0x1F from no sender (the app
     * files it as its own pending message, a failed match) with the pool and the reason.
     */
    public static void matchFailed(StandInServer server, UUID user, String poolId, String reason) {
        if (!server.state.user(user).searching.remove(poolId))
            return;
        PoolKickMessage kick = new PoolKickMessage();
        kick.poolId = poolId;
        kick.reason = reason;
        kick.setMessageId(server.state.messageIds.incrementAndGet());
        kick.setSequenceNumber(System.currentTimeMillis());
        server.deliver(user, kick);
    }

    /** The app's rating for a user not yet rated in a pool (POOL_ELO_DEFAULT). */
    static final long DEFAULT_RATING = 1200;

    /**
     * A pool game's end: each player's new rating by the Elo formula (K = 32; each pair of players
     * scored by their places: 1 ahead, 1/2 level, 0 behind), from DEFAULT_RATING for a player not
     * yet rated, and the list again, with the ratings, under a new version. Players are by seat;
     * returns each one's change.
     */
    static long[] rate(StandInServer server, String poolId, List<UUID> players, int[][] finishOrder) {
        ServerState state = server.state;
        int[] place = new int[players.size()];
        for (int i = 0; i < finishOrder.length; i++)
            for (int seat : finishOrder[i])
                place[seat] = i;
        long[] change = new long[players.size()];
        synchronized (state) {
            long[] old = new long[players.size()];
            for (int i = 0; i < old.length; i++)
                old[i] = state.user(players.get(i)).ratings.getOrDefault(poolId, DEFAULT_RATING);
            for (int i = 0; i < old.length; i++) {
                double delta = 0;
                for (int j = 0; j < old.length; j++)
                    if (j != i)
                        delta += 32 * (Integer.compare(place[j], place[i]) / 2.0 + 0.5 - 1 / (1 + Math.pow(10, (old[j] - old[i]) / 400.0)));
                change[i] = Math.round(delta);
                state.user(players.get(i)).ratings.put(poolId, old[i] + change[i]);
            }
            state.poolsVersion = UUID.randomUUID();
        }
        for (UUID player : players)
            server.deliver(player, list(state, state.user(player)));
        return change;
    }

    /** The user's place by rating among the pool's rated users (1 = the highest), or -1 unrated. */
    static long rank(ServerState state, String poolId, UUID user) {
        Long rating = state.user(user).ratings.get(poolId);
        if (rating == null)
            return -1;
        long rank = 1;
        for (ServerState.User u : state.users.values()) {
            Long other = u.ratings.get(poolId);
            if (other != null && other > rating)
                rank++;
        }
        return rank;
    }

    /**
     * PoolVersionMessage 47 (LeaderBoardManager.requestPoolBoard): the pool's board as
     * PoolListMessage 0x32: its rated users by rating, the highest first, each a PlayerRank (rank,
     * the rating as score, the user and profile as GameMember), under a new version.
     */
    static void board(ClientConnection c, String poolId, long timestamp) throws IOException {
        ServerState state = c.server.state;
        List<ServerState.User> rated = state.ranked(u -> u.ratings.get(poolId));
        PlayerRank[] entries = new PlayerRank[rated.size()];
        for (int i = 0; i < entries.length; i++) {
            ServerState.User u = rated.get(i);
            GameMember player = new GameMember();
            player.userId = Messages.id(u.id);
            player.userProfile = Messages.profile(u);
            entries[i] = playerRank(state, poolId, u.id);
            Messages.set(entries[i], "player", player);
        }
        PoolListMessage m = new PoolListMessage();
        m.version = Messages.id(UUID.randomUUID());
        m.poolId = poolId;
        m.setEntries(entries);
        c.reply(timestamp, m);
    }

    /**
     * PoolRequest2 48 (NetworkUtils.fetchUserRanking): the user's row on the pool's board as
     * UserRankingMessage 0x30, one PoolRankEntry (the pool, rank and rating), none when unrated.
     */
    static void userRank(ClientConnection c, String poolId, long timestamp) throws IOException {
        List<PoolRankEntry> members = new ArrayList<>();
        if (c.user.ratings.containsKey(poolId)) {
            PoolRankEntry e = new PoolRankEntry();
            e.poolId = poolId;
            e.playerRank = playerRank(c.server.state, poolId, c.user.id);
            members.add(e);
        }
        UserRankingMessage m = new UserRankingMessage();
        m.setMembers(members.toArray(new PoolRankEntry[0]));
        c.reply(timestamp, m);
    }

    /** A rated user's rank and rating in the pool (PlayerRank, no player). */
    private static PlayerRank playerRank(ServerState state, String poolId, UUID user) {
        PlayerRank rank = new PlayerRank();
        Messages.set(rank, "rank", rank(state, poolId, user));
        Messages.set(rank, "score", state.user(user).ratings.get(poolId));
        return rank;
    }
}
