package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import plato.lib.common.UUID;
import unnamed.BaseMessage;
import unnamed.BasePoopEvent;
import unnamed.EmptyPoopMessage2;
import unnamed.EntryList2;
import unnamed.GroupInfo2;
import unnamed.GroupMembersPacket;
import unnamed.GroupMessage;
import unnamed.InviteRequest;
import unnamed.PublicUserInfo;
import unnamed.TextMessage4;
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
    }

    /**
     * NewDefinitionMessage 82 (NetworkUtils.updateGroup): new name, description or picture, by an
     * admin or the owner. The other members get their new group list.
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
        sendLists(c.server, group.members.keySet(), c.user.id);
    }

    private static void apply(ServerState.Group group, Info info) {
        group.name = info.name;
        group.description = info.label != null ? info.label : "";
        group.pictureToken = info.note;
    }

    /** GroupRequestPacket 46 (fetchGroup) and VersionRequest 55 (fetchPublicGroups): the list. */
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
        synchronized (state) {
            state.user(userId);
            group.members.putIfAbsent(userId, ServerState.Group.MEMBER);
            group.invited.remove(userId);
        }
        c.reply(timestamp, new EmptyPoopMessage2());
        sendLists(c.server, java.util.Collections.singleton(userId), null);
    }

    /**
     * InviteMessage 5 (GroupInvitationMessage): a member invites a user. The invitee and the other
     * members get an InviteRequest in the group's conversation, from the inviter, with the group's
     * profile.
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
            InviteRequest m = new InviteRequest();
            m.setInviteeId(Messages.id(invitee));
            m.setProfile(Messages.groupProfile(group));
            c.server.deliver(user, Messages.address(m, state, c.user, groupId, time));
        }
        c.reply(timestamp, new EmptyPoopMessage2());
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
        c.reply(timestamp, new EmptyPoopMessage2());
        if (accepted)
            sendLists(c.server, group.members.keySet(), null);
    }

    /**
     * GroupMemberMessage 37: a member's role (Group.Details.MemberType ordinal); no role (-1,
     * NetworkUtils.leaveGroup) takes the member out. Only admins change others. The members and
     * the one taken out get their new group list.
     */
    static void member(ClientConnection c, UUID groupId, UUID who, long role, long timestamp) throws IOException {
        ServerState state = c.server.state;
        ServerState.Group group = state.groups.get(groupId);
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
        c.reply(timestamp, new EmptyPoopMessage2());
        sendLists(c.server, told, null);
    }

    /** GroupIdPacket 6 (fetchGroupDetails): the members, each with its role. */
    static void details(ClientConnection c, UUID groupId, long timestamp) throws IOException {
        ServerState.Group group = c.server.state.groups.get(groupId);
        if (group == null) {
            c.reply(timestamp, Messages.error("There is no such group"));
            return;
        }
        List<EntryList2.Entry> entries = new ArrayList<>();
        synchronized (c.server.state) {
            for (Map.Entry<UUID, Integer> m : group.members.entrySet()) {
                EntryList2.Entry e = new EntryList2.Entry();
                e.setWho(Messages.id(m.getKey()));
                e.setTimestamp(m.getValue());
                entries.add(e);
            }
        }
        EntryList2 reply = new EntryList2();
        reply.setEntries(entries.toArray(new EntryList2.Entry[0]));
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
        synchronized (state) {
            if (room != null) {
                room.members.add(c.user.id);
                members.addAll(room.members);
                history.addAll(room.messages);
            } else if (group != null && group.members.containsKey(c.user.id)) {
                members.addAll(group.members.keySet());
                history.addAll(group.messages);
            } else {
                c.reply(timestamp, Messages.error("You must be in a room to do that"));
                return;
            }
        }
        List<PublicUserInfo> infos = new ArrayList<>();
        for (UUID m : members) {
            ServerState.User u = state.user(m);
            PublicUserInfo info = new PublicUserInfo();
            info.setPublicUserId(Messages.id(room != null ? u.publicId : u.id));
            info.setFriend(c.user.friends.contains(u.id));
            info.setBlocked(c.user.blocked.contains(u.id));
            info.setUserProfile(Messages.profile(u));
            infos.add(info);
        }
        GroupMembersPacket reply = new GroupMembersPacket();
        reply.setPublicGroupId(Messages.id(id));
        reply.setEnabled(true);
        reply.setMembers(infos.toArray(new PublicUserInfo[0]));
        c.reply(timestamp, reply);
        for (ServerState.Message m : history)
            if (m.id > from)
                c.send(groupText(state, m, room != null));
    }

    /** PacketType29 29 (unsubscribeGroup, leaving a room's screen): stops following a room. */
    static void unfollow(ClientConnection c, UUID id, long timestamp) throws IOException {
        ServerState.Room room = c.server.state.rooms.get(id);
        if (room != null) {
            synchronized (c.server.state) {
                room.members.remove(c.user.id);
            }
        }
        c.reply(timestamp, new EmptyPoopMessage2());
    }

    /**
     * TextPacket2 52 (GroupManager.sendRoomTextMessage): a message to a room or a private group.
     * The sender gets it back as TextMessage4 with the server's message id (its reply); the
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

    /** A kept message as TextMessage4; in rooms the sender shows under its public id. */
    private static TextMessage4 groupText(ServerState state, ServerState.Message m, boolean room) {
        TextMessage4 t = new TextMessage4();
        t.setPublicGroupId(Messages.id(m.to));
        t.setMessageId(m.id);
        t.setFromPublicUserId(Messages.id(room ? state.user(m.from).publicId : m.from));
        t.setText(m.text);
        return t;
    }

    /** The user's group list: the private groups the user is in, and every room (hidden). */
    static BaseMessage list(ServerState state, ServerState.User user) {
        List<GroupInfo2> entries = new ArrayList<>();
        synchronized (state) {
            for (ServerState.Group g : state.groups.values())
                if (g.members.containsKey(user.id))
                    entries.add(info(g.id, g.name, g.description, g.pictureToken, false, g.messages.size()));
            for (ServerState.Room r : state.rooms.values())
                entries.add(info(r.id, r.name, r.description, null, true, r.messages.size()));
            user.groupsVersion = UUID.randomUUID();
        }
        VersionedEntries m = new VersionedEntries();
        m.setVersion(Messages.id(user.groupsVersion));
        m.setEntries(entries.toArray(new GroupInfo2[0]));
        return m;
    }

    private static GroupInfo2 info(UUID id, String name, String description, String picture, boolean room, long version) {
        GroupInfo2 g = new GroupInfo2();
        g.setPublicGroupId(Messages.id(id));
        g.setName(name);
        g.setDescription(description);
        g.setProfilePictureToken(picture != null ? picture : "");
        g.setHidden(room);
        g.setVersion(version);
        return g;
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
