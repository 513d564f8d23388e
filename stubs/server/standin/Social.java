package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import plato.lib.common.UUID;
import unnamed.BaseMessage;
import unnamed.BasePoopEvent;
import unnamed.SuccessReply;
import unnamed.ListMessage;
import unnamed.ProfileEvent;
import unnamed.ProfilePayload;
import unnamed.StatusMessage;
import unnamed.StringList;
import unnamed.ToggleMessage;
import unnamed.UserProfilePacket;
import unnamed.UuidListMessage;
import unnamed.VersionedMessage;
import unnamed.VersionId;

/** Profiles by id, friends and friend requests, blocked users. */
final class Social {

    private Social() {
    }

    /**
     * PoopEventList 86: profiles by id, each with the version the client has (null if none).
     * Answers UuidListMessage with the profiles of the known users whose version differs.
     */
    static void profiles(ClientConnection c, List<UUID> ids, List<UUID> versions, long timestamp) throws IOException {
        List<UserProfilePacket> items = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            ServerState.User user = c.server.state.users.get(ids.get(i));
            // Group members are known to the app by their public ids: answered under the id asked.
            if (user == null)
                user = c.server.state.byPublicId(ids.get(i));
            if (user != null && !user.version.equals(versions.get(i))) {
                UserProfilePacket p = new UserProfilePacket();
                p.setId(Messages.id(ids.get(i)));
                p.setProfile(Messages.profile(user));
                items.add(p);
            }
        }
        UuidListMessage reply = new UuidListMessage();
        reply.setItems(items.toArray(new UserProfilePacket[0]));
        c.reply(timestamp, reply);
    }

    /** Handshake 26: the client has this version of a user's profile; sends it when newer. */
    static void profileVersion(ClientConnection c, UUID who, UUID version) throws IOException {
        ServerState.User user = c.server.state.users.get(who);
        if (user != null && !user.version.equals(version))
            c.send(Chat.profile(user));
    }

    /**
     * ProfilePayload 27 from the user to each friend online, once the user's new id or picture is
     * stored: the profile as it now stands, label the name (id) the user had.
     */
    static void profileChanged(StandInServer server, ServerState.User user, String oldName) {
        List<UUID> friends;
        synchronized (server.state) {
            friends = new ArrayList<>(user.friends);
        }
        for (UUID friend : friends) {
            ProfilePayload p = new ProfilePayload();
            p.setProfile(Messages.profile(user));
            p.setLabel(oldName);
            Chat.sendIfOnline(server, friend, Messages.address(p, server.state, user, null, 0));
        }
    }

    /**
     * A friend request (TextNotice 24), or the acceptance of one the other user sent. The other
     * user gets a ProfileEvent with the asker's profile (the app files it as a
     * FriendInvitationMessage).
     */
    static void addFriend(ClientConnection c, UUID target, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.User me = c.user;
        if (target.equals(me.id)) {
            c.reply(timestamp, Messages.error("You cannot befriend yourself"));
            return;
        }
        ServerState.User other = state.user(target);
        boolean invite = false;
        synchronized (state) {
            if (me.friends.contains(target)) {
                // nothing to do
            } else if (me.invitationsIn.remove(target)) {
                other.invitationsOut.remove(me.id);
                befriend(me, other);
            } else if (me.invitationsOut.add(target)) {
                other.invitationsIn.add(me.id);
                invite = true;
            }
        }
        if (invite) {
            ProfileEvent e = new ProfileEvent();
            e.setProfile(Messages.profile(me));
            c.server.deliver(target, Messages.addressed(e, state, me, null, 0));
        } else {
            sendFriends(c.server, me, null);
            sendFriends(c.server, other, null);
        }
        c.reply(timestamp, new SuccessReply());
    }

    /**
     * RemoveFriendRequest 40 (the People tab's and the invitations screen's remove): ends a friendship
     * or a friend request either way; both get their friend list naming the other as removed.
     */
    static void removeFriend(ClientConnection c, UUID target, long timestamp) throws IOException {
        ServerState.User me = c.user;
        ServerState.User other = c.server.state.user(target);
        synchronized (c.server.state) {
            me.friends.remove(target);
            other.friends.remove(me.id);
            me.invitationsOut.remove(target);
            other.invitationsIn.remove(me.id);
            me.invitationsIn.remove(target);
            other.invitationsOut.remove(me.id);
        }
        sendFriends(c.server, me, target);
        sendFriends(c.server, other, me.id);
        c.reply(timestamp, new SuccessReply());
    }

    /** TextNotice 24: a friend request by Plato id (the People tab's add friend); an unknown id is an error. */
    static void addFriendByPlatoId(ClientConnection c, String platoId, long timestamp) throws IOException {
        for (ServerState.User user : c.server.state.users.values()) {
            if (user.plid.equals(platoId)) {
                addFriend(c, user.id, timestamp);
                return;
            }
        }
        c.reply(timestamp, Messages.error("There is no user with this Plato id"));
    }

    /**
     * KipMessage 28 (FriendInviteResponse): accepted or declined the request from inviter. The
     * inviter gets a ToggleMessage with the answer from this user; both get their friend list
     * (a declined request is named as removed, which clears the invitation on both sides).
     */
    static void answerFriend(ClientConnection c, UUID inviter, boolean accepted, long time, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.User me = c.user;
        ServerState.User other = state.user(inviter);
        synchronized (state) {
            if (!me.invitationsIn.remove(inviter)) {
                c.reply(timestamp, Messages.error("There is no friend request from this user"));
                return;
            }
            other.invitationsOut.remove(me.id);
            if (accepted)
                befriend(me, other);
        }
        ToggleMessage answer = new ToggleMessage();
        answer.setFlag(accepted);
        c.server.deliver(inviter, Messages.address(answer, state, me, null, time));
        sendFriends(c.server, me, accepted ? null : inviter);
        sendFriends(c.server, other, accepted ? null : me.id);
        c.reply(timestamp, new SuccessReply());
    }

    private static void befriend(ServerState.User a, ServerState.User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
    }

    /**
     * The whole friend list as StatusMessage 7: flag set = the list replaces the stored friends,
     * ids = the friends, extraId = a user whose friendship or invitation ended.
     */
    static void sendFriends(StandInServer server, ServerState.User user, UUID removed) {
        StatusMessage m = new StatusMessage();
        synchronized (server.state) {
            user.friendsVersion = UUID.randomUUID();
            m.setVersion(Messages.id(user.friendsVersion));
            m.setFlag(true);
            m.setIds(ids(user.friends));
        }
        if (removed != null)
            m.setExtraId(Messages.id(removed));
        server.deliver(user.id, m);
    }

    /**
     * Blocking and unblocking. A user by id: DeclineRequest 42 (NetworkUtils.fetchIndividual,
     * called to block) and CancelRequest 43 (NetworkUtils.blockUser, called to unblock); a room
     * member by plato id: BelberixIdPacket 1 blocks, BelberixIdRequest 10 unblocks. A blocked user's direct
     * messages are not delivered. The whole blocked list follows the answer.
     */
    static void block(ClientConnection c, UUID id, String platoId, boolean blocked, long timestamp) throws IOException {
        ServerState.User me = c.user;
        synchronized (c.server.state) {
            if (id != null) {
                if (blocked) {
                    me.blocked.add(id);
                } else {
                    me.blocked.remove(id);
                }
            }
            if (platoId != null) {
                if (blocked) {
                    me.blockedNames.add(platoId);
                } else {
                    me.blockedNames.remove(platoId);
                }
            }
        }
        // The client takes the list only as an event of its own, not as the reply (App.onEvent).
        c.server.deliver(me.id, blockedList(c.server.state, me, blocked ? null : id));
        c.reply(timestamp, new SuccessReply());
    }

    /**
     * Notifications from a conversation's addressee: WhisperPacket 34 turns them off,
     * RecipientMessage 41 on again. The user is sent the change as VersionedMessage 0x31 (the list
     * whose version the hello names rootId): the addressee added, or named as removed.
     */
    static void suppress(ClientConnection c, BasePoopEvent who, boolean off, long timestamp) throws IOException {
        ServerState.User me = c.user;
        VersionedMessage m = new VersionedMessage();
        synchronized (c.server.state) {
            if (off)
                me.suppressed.add(Messages.uuid(who.getId()));
            else
                me.suppressed.remove(Messages.uuid(who.getId()));
            me.suppressedVersion = UUID.randomUUID();
            m.setVersion(Messages.id(me.suppressedVersion));
        }
        if (off)
            m.setAddressees(new BasePoopEvent[] {who});
        else
            m.setAddressee(who);
        c.server.deliver(me.id, m);
        c.reply(timestamp, new SuccessReply());
    }

    /**
     * The whole blocked list as ListMessage 0x2D: flag set = replaces the stored list, ids = users
     * blocked by id, stringList = plato ids blocked from rooms, extraId = a user just unblocked.
     */
    static BaseMessage blockedList(ServerState state, ServerState.User user, UUID unblocked) {
        ListMessage m = new ListMessage();
        synchronized (state) {
            user.blockedVersion = UUID.randomUUID();
            m.setVersion(Messages.id(user.blockedVersion));
            m.setFlag(true);
            m.setIds(ids(user.blocked));
            StringList names = new StringList();
            names.setStrings(user.blockedNames.toArray(new String[0]));
            m.setStringList(names);
        }
        if (unblocked != null)
            m.setExtraId(Messages.id(unblocked));
        return m;
    }

    static VersionId[] ids(Iterable<UUID> ids) {
        List<VersionId> list = new ArrayList<>();
        for (UUID id : ids)
            list.add(Messages.id(id));
        return list.toArray(new VersionId[0]);
    }
}
