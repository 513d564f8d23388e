package standin;

import java.io.IOException;
import java.util.Set;
import java.util.function.Supplier;

import plato.lib.common.UUID;
import unnamed.AddressedMessage;
import unnamed.BasePoopEvent;
import unnamed.SuccessReply;
import unnamed.GroupMessage;
import unnamed.PresencePacket;
import unnamed.ProfileMessage;
import unnamed.ProviderAuthRequest;
import unnamed.RoomUpdate;
import unnamed.TextPacket;
import unnamed.GroupProfileUpdatePacket;
import unnamed.WhoGroupMessage;

/**
 * Direct chat between users: text messages and their receipts, typing, presence, and the open
 * conversations (watching) that presence and profile refreshes go to.
 */
final class Chat {

    private Chat() {
    }

    /**
     * MessageSendPacket 11: a text to a user (or to a private group's members, or those seated at
     * a room's table). The recipient gets
     * a TextPacket from the sender.
     */
    static void text(ClientConnection c, BasePoopEvent to, long sendTime, String text, long timestamp) throws IOException {
        relay(c, to, sendTime, () -> {
            TextPacket p = new TextPacket();
            p.setText(text);
            return p;
        }, timestamp);
    }

    /**
     * DestinationMessage 89 (RichContentMessage, e.g. a GIF): the recipient gets a
     * ProviderAuthRequest with the provider (its code in timestamp), token, label and details.
     */
    static void rich(ClientConnection c, BasePoopEvent to, long sendTime, long provider, String token,
                     String label, String details, long timestamp) throws IOException {
        relay(c, to, sendTime, () -> {
            ProviderAuthRequest p = new ProviderAuthRequest();
            p.setTimestamp(provider);
            p.setProviderToken(token);
            p.setAlias(label);
            p.setExtra(details);
            return p;
        }, timestamp);
    }

    /**
     * Sends a new message from the sender to each recipient, now or after its next hello; the
     * sender gets the plain OK, which the app marks as received by the server. A recipient who
     * blocked the sender gets nothing.
     */
    private static void relay(ClientConnection c, BasePoopEvent to, long sendTime, Supplier<AddressedMessage> message,
                              long timestamp) throws IOException {
        ServerState state = c.server.state;
        UUID target = Messages.uuid(to.getId());
        if (to instanceof GroupMessage) {
            Set<UUID> members = Groups.members(state, target);
            if (members == null || !members.contains(c.user.id)) {
                c.reply(timestamp, Messages.error("You are not a member of this group"));
                return;
            }
            for (UUID member : members)
                if (!member.equals(c.user.id))
                    c.server.deliver(member, Messages.address(message.get(), state, c.user, target, sendTime));
        } else {
            ServerState.User other = state.user(target);
            if (other.blocked.contains(c.user.id))
                c.log("message to " + target + " not delivered: blocked");
            else
                c.server.deliver(target, Messages.address(message.get(), state, c.user, null, sendTime));
        }
        c.reply(timestamp, new SuccessReply());
    }

    /**
     * TypingNotice 27, the recipient's receipt (Network.sendTyping from MessageManager): the
     * sender, the sender's device id and message id as the TextPacket carried them, and the group
     * for a group message. Goes back to the sender as a RoomUpdate receipt (timestamp = message
     * id, sequence = device id).
     */
    static void receipt(ClientConnection c, UUID sender, long deviceId, long messageId, BasePoopEvent context) {
        RoomUpdate r = new RoomUpdate();
        r.setTimestamp(messageId);
        r.setSequence(deviceId);
        if (context != null)
            r.setGroupId(context.getId());
        c.server.deliver(sender, r);
    }

    /**
     * WatchedProfileMessage 20: the client opened (or reconnected with) a conversation. The server
     * remembers it for presence, answers with the user's current presence, and sends the profile
     * when the client's version is not the current one.
     */
    static void watch(ClientConnection c, BasePoopEvent watched, UUID version) throws IOException {
        ServerState state = c.server.state;
        UUID id = Messages.uuid(watched.getId());
        c.user.watching.add(id);
        if (watched instanceof GroupMessage) {
            groupProfile(c, id, version);
            return;
        }
        ServerState.User other = state.users.get(id);
        if (other == null)
            return;
        PresencePacket p = new PresencePacket();
        p.setWho(Messages.id(id));
        p.setSince(state.online.containsKey(id) ? other.status : 0);
        c.send(p);
        if (!other.version.equals(version))
            c.send(profile(other));
    }

    /**
     * A group's profile (GroupProfileUpdatePacket) when the client's version is not the current one;
     * also GroupVersion 36 (LocalData asking for a group it holds an old copy of).
     */
    static void groupProfile(ClientConnection c, UUID id, UUID version) throws IOException {
        ServerState.Group group = c.server.state.groups.get(id);
        if (group != null && !group.version.equals(version)) {
            GroupProfileUpdatePacket p = new GroupProfileUpdatePacket();
            p.setId(Messages.id(id));
            p.setProfile(Messages.groupProfile(group));
            c.send(p);
        }
    }

    /** IgnoredMessage 21: the conversation was closed. */
    static void unwatch(ClientConnection c, BasePoopEvent ignored) {
        c.user.watching.remove(Messages.uuid(ignored.getId()));
    }

    /**
     * ConversationRequest 22: typing on (1) or off (0) in a conversation. Goes to the other user,
     * or to a group's other members with the group set, as WhoGroupMessage (sequence = the flag);
     * not kept for offline users.
     */
    static void typing(ClientConnection c, BasePoopEvent conversation, long flag) {
        ServerState state = c.server.state;
        UUID id = Messages.uuid(conversation.getId());
        if (conversation instanceof GroupMessage) {
            ServerState.Group group = state.groups.get(id);
            if (group == null)
                return;
            for (UUID member : group.members.keySet())
                if (!member.equals(c.user.id))
                    sendIfOnline(c.server, member, typingMessage(c.user, flag, id));
        } else {
            sendIfOnline(c.server, id, typingMessage(c.user, flag, null));
        }
    }

    private static WhoGroupMessage typingMessage(ServerState.User from, long flag, UUID group) {
        WhoGroupMessage m = new WhoGroupMessage();
        m.setWho(Messages.id(from.id));
        m.setSequence(flag);
        if (group != null)
            m.setGroup(Messages.group(group));
        return m;
    }

    static void sendIfOnline(StandInServer server, UUID to, unnamed.BaseMessage m) {
        ClientConnection other = server.state.online.get(to);
        if (other != null) {
            try {
                other.send(m);
            } catch (IOException e) {
                other.close();
            }
        }
    }

    /** A user's profile as the app applies it (ProfileMessage 0x21). */
    static ProfileMessage profile(ServerState.User user) {
        ProfileMessage m = new ProfileMessage();
        m.setId(Messages.id(user.id));
        m.setProfile(Messages.profile(user));
        return m;
    }
}
