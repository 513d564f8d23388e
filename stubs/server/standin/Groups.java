package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import plato.lib.common.UUID;
import unnamed.BaseMessage;
import unnamed.BasePoopEvent;
import unnamed.SuccessReply;
import unnamed.GroupDetailsMessage;
import unnamed.GameListResponse;
import unnamed.GroupAcl;
import unnamed.GroupInfo;
import unnamed.GroupListEntry;
import unnamed.GroupMembersPacket;
import unnamed.GroupMessage;
import unnamed.InviteRequest;
import unnamed.PrivateGroupMessage;
import unnamed.PrivateGroupStatusPacket;
import unnamed.PublicUserInfo;
import unnamed.SequencedAllowList;
import unnamed.GroupTextPacket;
import unnamed.UserState;
import unnamed.UserStateChange;
import unnamed.VersionId;
import unnamed.VersionedEntries;

/**
 * Private groups (made and edited by clients, with members and roles) and public rooms (made by
 * the server, followed by clients); their messages. The app keeps both in one list
 * (VersionedEntries): rooms are the entries marked hidden, private groups the others.
 */
final class Groups {

    private Groups() {
    }

    /** GroupInfo as DefinitionPacket/NewDefinitionMessage carry it: name, label, note. */
    static class Info {
        String name;
        /** NetworkUtils passes the description here. */
        String label;
        /** NetworkUtils passes the picture token here. */
        String note;
        /** The policies (GroupAcl bytes), if given. */
        byte[] acl;
    }

    /** DefinitionPacket 79 (NetworkUtils.createGroup): a new private group owned by its maker. */
    static void create(ClientConnection c, UUID groupId, Info info, long timestamp) throws IOException {
        ServerState state = c.server.state;
        synchronized (state) {
            if (state.groups.containsKey(groupId) || state.rooms.containsKey(groupId)) {
                c.reply(timestamp, Messages.error("This group already exists"));
                return;
            }
            ServerState.Group group = new ServerState.Group(groupId);
            apply(group, info);
            group.owner = c.user.id;
            group.members.put(c.user.id, ServerState.Group.OWNER);
            state.groups.put(groupId, group);
        }
        c.reply(timestamp, list(state, c.user));
        sendMembers(c.server, state.groups.get(groupId));
    }

    /**
     * NewDefinitionMessage 82 (NetworkUtils.updateGroup): new name, description or picture, by an
     * admin or the owner. Every member, the one who made the change too, gets their new group
     * list (the app drops the reply's).
     */
    static void edit(ClientConnection c, UUID groupId, Info info, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.Group group = state.groups.get(groupId);
        synchronized (state) {
            Integer role = group == null ? null : group.members.get(c.user.id);
            if (role == null || role < ServerState.Group.ADMIN) {
                c.reply(timestamp, Messages.error("Only the group's admins can change it"));
                return;
            }
            apply(group, info);
            group.version = UUID.randomUUID();
        }
        c.reply(timestamp, list(state, c.user));
        sendLists(c.server, group.members.keySet(), null);
    }

    private static void apply(ServerState.Group group, Info info) {
        group.name = info.name;
        group.description = info.label != null ? info.label : "";
        group.pictureToken = info.note;
        if (info.acl != null)
            group.acl = info.acl;
    }

    /** VersionRequest 55 (fetchPublicGroups): the list. */
    static void fetch(ClientConnection c, long timestamp) throws IOException {
        c.reply(timestamp, list(c.server.state, c.user));
    }

    /**
     * UserIdRequest 88 (NetworkUtils.inviteToRoom, GroupManager adding a member): a member puts
     * another user into the group. The new member gets the group list.
     */
    static void addMember(ClientConnection c, UUID groupId, UUID userId, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.Group group = state.groups.get(groupId);
        if (group == null || !group.members.containsKey(c.user.id)) {
            c.reply(timestamp, Messages.error("You are not a member of this group"));
            return;
        }
        boolean added;
        synchronized (state) {
            state.user(userId);
            added = group.members.putIfAbsent(userId, ServerState.Group.MEMBER) == null;
            group.invited.remove(userId);
        }
        c.reply(timestamp, new SuccessReply());
        sendLists(c.server, java.util.Collections.singleton(userId), null);
        if (added)
            sendMembers(c.server, group, userId, c.user.id);
        sendMembers(c.server, group);
    }

    /**
     * InviteMessage 5 (GroupInvitationMessage): a member invites a user. The invitee gets the
     * invitation (PrivateGroupMessage 0x50: the group and its definition) from the inviter; the
     * other members get an InviteRequest in the group's conversation, from the inviter, with the
     * group's profile.
     */
    static void invite(ClientConnection c, UUID invitee, UUID groupId, long time, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.Group group = state.groups.get(groupId);
        if (group == null || !group.members.containsKey(c.user.id)) {
            c.reply(timestamp, Messages.error("You are not a member of this group"));
            return;
        }
        List<UUID> to = new ArrayList<>();
        synchronized (state) {
            state.user(invitee);
            if (!group.members.containsKey(invitee))
                group.invited.add(invitee);
            to.add(invitee);
            for (UUID member : group.members.keySet())
                if (!member.equals(c.user.id) && !member.equals(invitee))
                    to.add(member);
        }
        for (UUID user : to) {
            if (user.equals(invitee)) {
                PrivateGroupMessage m = new PrivateGroupMessage();
                m.setPrivateGroupUid(Messages.id(groupId));
                GroupInfo definition = new GroupInfo();
                definition.setName(group.name);
                definition.setLabel(group.description);
                definition.setNote(group.pictureToken);
                m.setGroupDefinition(definition);
                c.server.deliver(user, Messages.address(m, state, c.user, null, time));
                continue;
            }
            InviteRequest m = new InviteRequest();
            m.setInviteeId(Messages.id(invitee));
            m.setProfile(Messages.groupProfile(group));
            c.server.deliver(user, Messages.address(m, state, c.user, groupId, time));
        }
        c.reply(timestamp, new SuccessReply());
    }

    /**
     * GroupInviteReply 12 (GroupInvitationResponseMessage): the invited user accepts (becomes a
     * member and gets the group list) or declines. Network fills the target from the message's
     * "invitee": a group is taken as the group; a user (the invitee, this user) stands for the
     * group that invited this user.
     */
    static void answerInvite(ClientConnection c, BasePoopEvent target, boolean accepted, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.Group group = state.groups.get(Messages.uuid(target.getId()));
        synchronized (state) {
            if (group == null && !(target instanceof GroupMessage))
                for (ServerState.Group g : state.groups.values())
                    if (g.invited.contains(c.user.id))
                        group = g;
            if (group == null || !group.invited.remove(c.user.id)) {
                c.reply(timestamp, Messages.error("There is no invitation to this group"));
                return;
            }
            if (accepted)
                group.members.putIfAbsent(c.user.id, ServerState.Group.MEMBER);
        }
        c.reply(timestamp, new SuccessReply());
        if (accepted) {
            sendLists(c.server, group.members.keySet(), null);
            sendMembers(c.server, group, c.user.id, c.user.id);
        }
    }

    /**
     * GroupRequestPacket 46 (GroupManager.acceptGroupInvitation, NetworkUtils.fetchGroup): a user
     * invited to the group joins it, and the other members get their new group list. Answered
     * with the user's group list.
     */
    static void join(ClientConnection c, UUID groupId, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.Group group = state.groups.get(groupId);
        boolean joined = false;
        synchronized (state) {
            if (group != null && group.invited.remove(c.user.id)) {
                group.members.putIfAbsent(c.user.id, ServerState.Group.MEMBER);
                joined = true;
            }
        }
        c.reply(timestamp, list(state, c.user));
        if (joined) {
            sendLists(c.server, group.members.keySet(), c.user.id);
            sendMembers(c.server, group, c.user.id, c.user.id);
            sendMembers(c.server, group);
        }
    }

    /**
     * GroupMemberMessage 37: a member's role (Group.Details.MemberType ordinal); no role (-1,
     * NetworkUtils.leaveGroup) takes the member out. Only admins change others. The members and
     * the one taken out get their new group list.
     */
    static void member(ClientConnection c, UUID groupId, UUID who, long role, long timestamp) throws IOException {
        ServerState state = c.server.state;
        // The app names group members by their public ids.
        ServerState.User named = state.byPublicId(who);
        if (named != null)
            who = named.id;
        ServerState.Group group = state.groups.get(groupId);
        // A table's chat (see members): a player leaves it with their seat.
        ServerState.GameSession table = Tables.byChat(state, groupId);
        if (group == null && table != null && role < 0 && who.equals(c.user.id)) {
            synchronized (state) {
                table.seats.values().remove(who);
            }
            Tables.push(c.server, table.id);
            c.reply(timestamp, new SuccessReply());
            return;
        }
        List<UUID> told = new ArrayList<>();
        synchronized (state) {
            Integer myRole = group == null ? null : group.members.get(c.user.id);
            if (myRole == null || (!who.equals(c.user.id) && myRole < ServerState.Group.ADMIN)) {
                c.reply(timestamp, Messages.error("Only the group's admins can do that"));
                return;
            }
            told.addAll(group.members.keySet());
            if (role < 0)
                group.members.remove(who);
            else
                group.members.put(who, (int) role);
        }
        sendLists(c.server, told, null);
        // The change goes before the answer, whose callback stores the new role.
        if (role >= 0)
            sendMembers(c.server, group, who, c.user.id);
        c.reply(timestamp, new SuccessReply());
        // The members learn the roles as they now stand.
        sendMembers(c.server, group);
    }

    /** Who is in a private group, or seated at a table (whose chat this is); null for neither. */
    static Set<UUID> members(ServerState state, UUID groupId) {
        synchronized (state) {
            ServerState.Group group = state.groups.get(groupId);
            if (group != null)
                return new LinkedHashSet<>(group.members.keySet());
            ServerState.GameSession table = Tables.byChat(state, groupId);
            return table != null ? new LinkedHashSet<>(table.seats.values()) : null;
        }
    }

    /** GroupIdPacket 6 (fetchGroupDetails): the members, each with its role. */
    static void details(ClientConnection c, UUID groupId, long timestamp) throws IOException {
        ServerState.Group group = c.server.state.groups.get(groupId);
        Set<UUID> members = members(c.server.state, groupId);
        if (members == null) {
            c.reply(timestamp, Messages.error("There is no such group"));
            return;
        }
        List<GroupDetailsMessage.Entry> entries = new ArrayList<>();
        synchronized (c.server.state) {
            for (UUID m : members) {
                GroupDetailsMessage.Entry e = new GroupDetailsMessage.Entry();
                e.setWho(Messages.id(m));
                e.setTimestamp(group != null ? group.members.get(m) : 0);
                entries.add(e);
            }
        }
        GroupDetailsMessage reply = new GroupDetailsMessage();
        reply.setEntries(entries.toArray(new GroupDetailsMessage.Entry[0]));
        c.reply(timestamp, reply);
    }

    /**
     * HistoryRequest 35 (followPublicGroup / followPrivateGroup): joins a room's followers (a
     * private group must already have the user), answers GroupMembersPacket with who is in it,
     * then sends the messages after the last one the client has (from).
     */
    static void follow(ClientConnection c, UUID id, long from, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.Room room = state.rooms.get(id);
        ServerState.Group group = state.groups.get(id);
        List<UUID> members = new ArrayList<>();
        List<ServerState.Message> history = new ArrayList<>();
        boolean joined = false;
        synchronized (state) {
            if (room != null) {
                joined = room.members.add(c.user.id);
                members.addAll(room.members);
                history.addAll(room.messages);
            } else if (group != null && group.members.containsKey(c.user.id)) {
                group.followers.add(c.user.id);
                members.addAll(group.members.keySet());
                history.addAll(group.messages);
            } else {
                c.reply(timestamp, Messages.error("You must be in a room to do that"));
                return;
            }
        }
        List<PublicUserInfo> infos = new ArrayList<>();
        for (UUID m : members)
            infos.add(memberInfo(state, c.user, state.user(m), room != null));
        GroupMembersPacket reply = new GroupMembersPacket();
        reply.setPublicGroupId(Messages.id(id));
        reply.setEnabled(true);
        reply.setMembers(infos.toArray(new PublicUserInfo[0]));
        c.reply(timestamp, reply);
        for (ServerState.Message m : history)
            if (m.id > from)
                c.send(groupText(state, m, room != null));
        if (room != null) {
            c.send(Tables.list(state, room));
            if (joined) {
                count(state, room);
                membersChanged(c.server, room, c.user, true);
            }
        }
    }

    /** A member as GroupMembersPacket lists it to this user (viewer). */
    private static PublicUserInfo memberInfo(ServerState state, ServerState.User viewer, ServerState.User u, boolean room) {
        PublicUserInfo info = new PublicUserInfo();
        info.setPublicUserId(Messages.id(u.publicId));
        // The app's registry lists a member flagged here among the room's actives (online).
        info.setFriend(room ? state.online.containsKey(u.id) : viewer.friends.contains(u.id));
        info.setBlocked(viewer.blocked.contains(u.id));
        info.setUserProfile(Messages.profile(u));
        return info;
    }

    /**
     * GroupMembersPacket 59 with enabled false (a change, not the whole list) to a room's other
     * followers online: the user who now follows it (members, as the follow's reply lists them),
     * or the public id of one who stopped following or went offline (targets).
     */
    static void membersChanged(StandInServer server, ServerState.Room room, ServerState.User who, boolean followed) {
        List<UUID> to;
        synchronized (server.state) {
            to = new ArrayList<>(room.members);
        }
        for (UUID m : to) {
            if (m.equals(who.id))
                continue;
            GroupMembersPacket p = new GroupMembersPacket();
            p.setPublicGroupId(Messages.id(room.id));
            if (followed)
                p.setMembers(new PublicUserInfo[] {memberInfo(server.state, server.state.user(m), who, true)});
            else
                p.setTargets(new VersionId[] {Messages.id(who.publicId)});
            Chat.sendIfOnline(server, m, p);
        }
    }

    /**
     * PrivateGroupStatusPacket 55 to everyone online: a room's count of followers (expiresAt) of
     * its cap (updatedAt), which the rooms list shows. Sent when that count changes.
     */
    static void count(ServerState state, ServerState.Room room) {
        PrivateGroupStatusPacket p = new PrivateGroupStatusPacket();
        p.setPublicGroupId(Messages.id(room.id));
        p.setExpiresAt(room.members.size());
        p.setUpdatedAt(100);
        for (ClientConnection c : state.online.values()) {
            try {
                c.send(p);
            } catch (IOException e) {
                c.close();
            }
        }
    }

    /** UnfollowGroupRequest 29 (unsubscribeGroup, leaving a room's or group's screen): stops following it. */
    static void unfollow(ClientConnection c, UUID id, long timestamp) throws IOException {
        ServerState.Room room = c.server.state.rooms.get(id);
        ServerState.Group group = c.server.state.groups.get(id);
        boolean left = false;
        synchronized (c.server.state) {
            if (room != null)
                left = room.members.remove(c.user.id);
            else if (group != null)
                group.followers.remove(c.user.id);
        }
        c.reply(timestamp, new SuccessReply());
        if (left) {
            count(c.server.state, room);
            membersChanged(c.server, room, c.user, false);
        }
    }

    /**
     * GroupTextRequest 52 (GroupManager.sendRoomTextMessage): a message to a room or a private group.
     * The sender gets it back as GroupTextPacket with the server's message id (its reply); the
     * other members get it too (a room's only while online: rooms keep their history for the next
     * follow).
     */
    static void text(ClientConnection c, UUID id, String text, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.Room room = state.rooms.get(id);
        ServerState.Group group = state.groups.get(id);
        ServerState.Message message;
        List<UUID> to = new ArrayList<>();
        synchronized (state) {
            if (room != null && !room.members.contains(c.user.id)) {
                c.reply(timestamp, Messages.error("You must be following this room to do that"));
                return;
            }
            if (room == null && (group == null || !group.members.containsKey(c.user.id))) {
                c.reply(timestamp, Messages.error("You must be in a room to do that"));
                return;
            }
            message = new ServerState.Message(state.messageIds.incrementAndGet(), c.user.id, id, true, text,
                    System.currentTimeMillis());
            if (room != null) {
                room.messages.add(message);
                to.addAll(room.members);
            } else {
                group.messages.add(message);
                to.addAll(group.members.keySet());
            }
        }
        c.reply(timestamp, groupText(state, message, room != null));
        for (UUID member : to) {
            if (member.equals(c.user.id))
                continue;
            if (room != null)
                Chat.sendIfOnline(c.server, member, groupText(state, message, true));
            else
                c.server.deliver(member, groupText(state, message, false));
        }
    }

    /** A kept message as GroupTextPacket; the sender shows under its public id (the app reads it so in rooms and groups). */
    private static GroupTextPacket groupText(ServerState state, ServerState.Message m, boolean room) {
        GroupTextPacket t = new GroupTextPacket();
        t.setPublicGroupId(Messages.id(m.to));
        t.setMessageId(m.id);
        t.setFromPublicUserId(Messages.id(state.user(m.from).publicId));
        t.setText(m.text);
        return t;
    }

    /** The user's group list: the private groups the user is in, and every room (hidden). */
    static BaseMessage list(ServerState state, ServerState.User user) {
        List<GroupListEntry> entries = new ArrayList<>();
        synchronized (state) {
            for (ServerState.Group g : state.groups.values()) {
                if (g.members.containsKey(user.id)) {
                    GroupListEntry entry = info(g.id, g.name, g.description, g.pictureToken, false, g.messages.size());
                    entry.setAcl(acl(g));
                    entries.add(entry);
                }
            }
            for (ServerState.Room r : state.rooms.values())
                entries.add(info(r.id, r.name, r.description, null, true, r.messages.size()));
            user.groupsVersion = UUID.randomUUID();
        }
        VersionedEntries m = new VersionedEntries();
        m.setVersion(Messages.id(user.groupsVersion));
        m.setEntries(entries.toArray(new GroupListEntry[0]));
        return m;
    }

    private static GroupListEntry info(UUID id, String name, String description, String picture, boolean room, long version) {
        GroupListEntry g = new GroupListEntry();
        g.setPublicGroupId(Messages.id(id));
        g.setName(name);
        g.setDescription(description);
        g.setProfilePictureToken(picture != null ? picture : "");
        g.setHidden(room);
        g.setVersion(version);
        return g;
    }

    /**
     * A group's policies, one allow list per membership id (1 member, 2 moderator, 3 admin, 4
     * owner; allowed: 0 add members, 1 remove lower, 2 remove equal, 3 change lower, 4 change
     * equal, 5 edit the group): the server's defaults, each replaced by its maker's if given.
     */
    private static GroupAcl acl(ServerState.Group g) {
        Map<Long, long[]> allowed = new LinkedHashMap<>();
        allowed.put(1L, new long[] {0, 1});
        allowed.put(2L, new long[] {0, 1});
        allowed.put(3L, new long[] {0, 1, 3, 5});
        allowed.put(4L, new long[] {0, 1, 2, 3, 4, 5});
        if (g.acl != null)
            for (SequencedAllowList l : GroupAcl.Companion.read(Requests.nested(g.acl)).getAllowLists())
                allowed.put(l.getSequence(), l.getAllow());
        List<SequencedAllowList> lists = new ArrayList<>();
        for (Map.Entry<Long, long[]> a : allowed.entrySet()) {
            SequencedAllowList l = new SequencedAllowList();
            l.setSequence(a.getKey());
            l.setAllow(a.getValue());
            lists.add(l);
        }
        GroupAcl acl = new GroupAcl();
        acl.setAllowLists(lists.toArray(new SequencedAllowList[0]));
        return acl;
    }

    /**
     * The members and their memberships (GameListResponse 0x4D: each member by public id, with
     * its membership id), to every member.
     */
    static void sendMembers(StandInServer server, ServerState.Group group) {
        sendMembers(server, group, null, null);
    }

    /**
     * Same, with active false and only this member, as the agent (the user who added, admitted or
     * changed them) made them: the app writes the join or role change in the group's chat. Sent
     * before the members as they stand, which the app compares it with.
     */
    static void sendMembers(StandInServer server, ServerState.Group group, UUID member, UUID agent) {
        List<UserStateChange> items = new ArrayList<>();
        List<UUID> to;
        synchronized (server.state) {
            for (Map.Entry<UUID, Integer> m : group.members.entrySet()) {
                if (member != null && !member.equals(m.getKey()))
                    continue;
                UserStateChange change = new UserStateChange();
                change.setAffectedPublicUserId(Messages.id(server.state.user(m.getKey()).publicId));
                change.setAgentPublicUserId(Messages.id(server.state.user(member != null ? agent : group.owner).publicId));
                UserState membership = new UserState();
                membership.setValue(m.getValue() == ServerState.Group.OWNER ? 4 : m.getValue() == ServerState.Group.ADMIN ? 3 : 1);
                change.setNewState(membership);
                items.add(change);
            }
            to = new ArrayList<>(group.members.keySet());
        }
        GameListResponse m = new GameListResponse();
        m.setPublicGroupId(Messages.id(group.id));
        m.setActive(member == null);
        m.setItems(items.toArray(new UserStateChange[0]));
        for (UUID u : to)
            server.deliver(u, m);
    }

    /** Sends each of these users (but skip) its group list. */
    static void sendLists(StandInServer server, Iterable<UUID> users, UUID skip) {
        List<UUID> copy = new ArrayList<>();
        synchronized (server.state) {
            for (UUID u : users)
                copy.add(u);
        }
        for (UUID u : copy)
            if (!u.equals(skip))
                server.deliver(u, list(server.state, server.state.user(u)));
    }
}
