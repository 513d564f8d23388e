package standin;

import java.lang.reflect.Field;

import plato.lib.common.UUID;
import unnamed.AddressedMessage;
import unnamed.BaseMessage;
import unnamed.BasePoopEvent;
import unnamed.EmptyMessage;
import unnamed.EmptyPacket;
import unnamed.GroupMessage;
import unnamed.NamedVersionPacket;
import unnamed.UserProfile;
import unnamed.VersionId;

/**
 * Small builders shared by the relays: ids, addressees, profiles, the error reply, and the
 * "addressed" part of the messages the app files into a conversation (AddressedMessage).
 */
final class Messages {

    private Messages() {
    }

    static VersionId id(UUID id) {
        return Requests.versionId(id);
    }

    static UUID uuid(VersionId id) {
        return new UUID(id);
    }

    /** A user as the app's addressee proto (EmptyMessage, type 0). */
    static BasePoopEvent individual(UUID id) {
        BasePoopEvent e = new EmptyMessage();
        e.setId(id(id));
        return e;
    }

    /** A group or room as the app's addressee proto (GroupMessage, type 1). */
    static GroupMessage group(UUID id) {
        GroupMessage e = new GroupMessage();
        e.setId(id(id));
        return e;
    }

    /**
     * Some message fields have no setter the app's code uses (a Kotlin "private set" or a private
     * var the class only reads); the stand-in fills them through reflection.
     */
    static <T> T set(T target, String field, Object value) {
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target, value);
                return target;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(target.getClass().getName() + " has no field " + field);
    }

    /** The error reply: any StringValueMessage is an error to the app; its text is shown. */
    static BaseMessage error(String text) {
        return set(new EmptyPacket(), "stringValue", text);
    }

    /**
     * The addressed part of a message the app turns into a conversation entry: uuid is the sender
     * (the app files it under the sender, or under the group when addressee is set), roomId the
     * sender's device id and messageId the server's id (the receipt sends both back),
     * sequenceNumber the time shown.
     */
    static <T extends AddressedMessage> T address(T m, ServerState state, ServerState.User from, UUID group, long time) {
        m.setMessageId(state.messageIds.incrementAndGet());
        m.setRoomId(from.deviceId);
        m.setSequenceNumber(time > 0 ? time : System.currentTimeMillis());
        m.setUuid(id(from.id));
        if (group != null)
            m.setAddressee(group(group));
        return m;
    }

    /** Same, for a message class that is not (yet) an AddressedMessage: sent as it is. */
    static BaseMessage addressed(BaseMessage m, ServerState state, ServerState.User from, UUID group, long time) {
        if (m instanceof AddressedMessage)
            address((AddressedMessage) m, state, from, group, time);
        return m;
    }

    /** The profile the app applies to an Individual: platoId = name, nickname = picture, the effects in use. */
    static UserProfile profile(ServerState.User user) {
        UserProfile p = new UserProfile();
        set(p, "version", id(user.version));
        p.setPlatoId(user.plid);
        set(p, "displayName", user.name);
        p.setNickname(user.pictureToken);
        set(p, "profileId", id(user.publicId));
        set(p, "effects", Shop.effects(user));
        return p;
    }

    /** A group's profile (name, description) as carried by invitations and profile updates. */
    static NamedVersionPacket groupProfile(ServerState.Group group) {
        NamedVersionPacket p = new NamedVersionPacket();
        p.setVersion(id(group.version));
        p.setName(group.name);
        p.setDescription(group.description);
        return p;
    }
}
