package standin;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import plato.lib.common.UUID;
import unnamed.SuccessReply;
import unnamed.NewUserIdMessage;

/**
 * Account backup and recovery by e-mail (the settings' backup screens). The stand-in sends no
 * mail: what it would mail, a one-time code, is kept in {@link ServerState#mailbox}.
 */
final class Accounts {

    /** Codes not yet used: to back the user up to the address, or to log in to its account. */
    private static final Map<String, Object[]> pending = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private Accounts() {
    }

    private static void mail(ClientConnection c, String email, Object... what) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        pending.put(code, what);
        c.server.state.mailbox.put(email.toLowerCase(), code);
    }

    /** NameRequest 57: send a code that backs this user up to the address. */
    static void backUp(ClientConnection c, String email, long timestamp) throws IOException {
        mail(c, email, "backup", email.toLowerCase(), c.user.id);
        c.reply(timestamp, new SuccessReply());
    }

    /** CodePacket 44: the backup code; the address now leads to this user's account. */
    static void confirmBackUp(ClientConnection c, String code, long timestamp) throws IOException {
        Object[] what = pending.get(code);
        if (what == null || !"backup".equals(what[0]) || !c.user.id.equals(what[2])) {
            c.reply(timestamp, Messages.error("This code is not valid"));
            return;
        }
        pending.remove(code);
        c.server.state.backedUp.put((String) what[1], c.user.id);
        c.reply(timestamp, new SuccessReply());
    }

    /** EmailRequest 39: send a login code for the account backed up to the address. */
    static void recover(ClientConnection c, String email, long timestamp) throws IOException {
        UUID account = c.server.state.backedUp.get(email.toLowerCase());
        if (account == null) {
            c.reply(timestamp, Messages.error("No account is backed up to " + email));
            return;
        }
        mail(c, email, "login", account);
        c.reply(timestamp, new SuccessReply());
    }

    /**
     * PendingMessagesPacket 62 (the settings' delete account): the account is removed with its
     * friendships, requests and group memberships; the messages it still had pending go with it.
     */
    static void delete(ClientConnection c, long timestamp) throws IOException {
        ServerState state = c.server.state;
        UUID id = c.user.id;
        synchronized (state) {
            state.users.remove(id);
            for (ServerState.User u : state.users.values()) {
                u.friends.remove(id);
                u.invitationsIn.remove(id);
                u.invitationsOut.remove(id);
            }
            for (ServerState.Group g : state.groups.values())
                g.members.remove(id);
            state.pending.remove(id);
            state.backedUp.values().removeIf(id::equals);
        }
        c.reply(timestamp, new SuccessReply());
    }

    /** LoginCodeRequest 45: the login code; this connection becomes the recovered account. */
    static void logIn(ClientConnection c, String code, long timestamp) throws IOException {
        Object[] what = pending.remove(code);
        if (what == null || !"login".equals(what[0])) {
            c.reply(timestamp, Messages.error("This code is not valid"));
            return;
        }
        c.reply(timestamp, new SuccessReply());
        ServerState state = c.server.state;
        state.online.remove(c.user.id, c);
        c.user = state.user((UUID) what[1]);
        state.online.put(c.user.id, c);
        NewUserIdMessage switchTo = new NewUserIdMessage();
        switchTo.newUserId = Requests.versionId(c.user.id);
        switchTo.setTimestamp(16);
        c.send(switchTo);
    }
}
