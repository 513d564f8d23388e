package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import plato.lib.common.UUID;
import unnamed.BaseMessage;
import unnamed.EmptyPoopMessage2;
import unnamed.EntryListMessage2;
import unnamed.GameMember;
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

    /** PoolList 0x20: every pool (id, its JSON as bytes) under the list's version. */
    static BaseMessage list(ServerState state) {
        List<VersionedItemsMessage.PoolListEntry> entries = new ArrayList<>();
        for (Map.Entry<String, String> pool : state.pools.entrySet()) {
            VersionedItemsMessage.PoolListEntry e = new VersionedItemsMessage.PoolListEntry();
            e.id = pool.getKey();
            e.info = pool.getValue().getBytes(StandardCharsets.UTF_8);
            entries.add(e);
        }
        PoolList list = new PoolList();
        list.version = Messages.id(state.poolsVersion);
        list.setEntries(entries.toArray(new VersionedItemsMessage.PoolListEntry[0]));
        return list;
    }

    /** PoolRequest 19: the user searches this pool; told so with PoolIdMessage 0x1E. */
    static void search(ClientConnection c, String poolId, long timestamp) throws IOException {
        if (!c.server.state.pools.containsKey(poolId)) {
            c.reply(timestamp, Messages.error("There is no such pool"));
            return;
        }
        c.user.searching.add(poolId);
        c.reply(timestamp, new EmptyPoopMessage2());
        PoolIdMessage joined = new PoolIdMessage();
        joined.poolId = poolId;
        c.send(joined);
    }

    /** PoolIdMessage2 25: the user stops searching this pool; told so with PoolIdPacket 0x26. */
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
        List<ServerState.User> rated = new ArrayList<>();
        for (ServerState.User u : state.users.values())
            if (u.ratings.containsKey(poolId))
                rated.add(u);
        rated.sort((a, b) -> Long.compare(b.ratings.get(poolId), a.ratings.get(poolId)));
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
     * EntryListMessage2 0x30, one PoolRankEntry (the pool, rank and rating), none when unrated.
     */
    static void userRank(ClientConnection c, String poolId, long timestamp) throws IOException {
        List<PoolRankEntry> members = new ArrayList<>();
        if (c.user.ratings.containsKey(poolId)) {
            PoolRankEntry e = new PoolRankEntry();
            e.poolId = poolId;
            e.playerRank = playerRank(c.server.state, poolId, c.user.id);
            members.add(e);
        }
        EntryListMessage2 m = new EntryListMessage2();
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
