package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import plato.lib.common.POOPInput;
import plato.lib.common.UUID;
import unnamed.AckMessage2;
import unnamed.EmptyPoopMessage2;
import unnamed.NamedRequest;
import unnamed.UploadUrisPacket;
import unnamed.VersionId;

/**
 * The client-to-server requests the stand-in understands, by type id. The wire has no outer
 * framing, so each handler reads exactly what the app's request class writes in writeTo, after the
 * type id (already read): its own fields, its 0, then the sections of its superclasses.
 * TimestampedMessage2 adds "timestamp, 0" (read by {@link #timestamped}) and AbstractPoopMessage
 * a last 0. A request with a timestamp is answered with a reply whose sequenceId is that timestamp
 * ({@link ClientConnection#reply}). A further request type is one more {@code on(...)} line.
 */
public class Requests {

    public interface Handler {
        void handle(ClientConnection c, POOPInput in) throws IOException;
    }

    private final Map<Integer, Handler> handlers = new HashMap<>();

    public Requests() {
        // SimpleEvent: the client's ping when idle 24 s. Not timestamped; any message keeps the
        // client's reaper from closing the socket, AckMessage2 is the one it does not log.
        on(14, (c, in) -> {
            endSection(in);
            endSection(in);
            c.send(new AckMessage2());
        });

        // TimestampMessage2: presence, its "timestamp" field holds the NetworkUtils.Status
        // ordinal. Not a TimestampedMessage2, so there is nothing to answer.
        on(23, (c, in) -> {
            long status = in.readVarLong();
            endSection(in);
            endSection(in);
            c.user.status = status;
        });

        // AckMessage3: the client's heartbeat, no fields of its own.
        on(56, (c, in) -> {
            endSection(in);
            c.reply(timestamped(in), new EmptyPoopMessage2());
        });
    }

    public void on(int type, Handler handler) {
        handlers.put(type, handler);
    }

    public Handler get(int type) {
        return handlers.get(type);
    }

    /**
     * ClientHelloPacket (type 0, already read) as Network.Reader2.buildHandshake fills it. Answers
     * with the user's NamedRequest, which the client takes as "connected" (only EmptyRequest2 and
     * PoopRecord are not), then the URIs if the client's copy is of another version.
     */
    public static void hello(ClientConnection c, POOPInput in) throws IOException {
        long clientTime = in.readVarLong();
        UUID userId = UUID.read(in);
        long token = in.readVarLong();
        long deviceId = in.readVarLong();
        UUID gamesVersion = UUID.read(in);
        UUID poolsVersion = UUID.read(in);
        UUID friendsVersion = UUID.read(in);
        UUID enemiesVersion = UUID.read(in);
        UUID suppressNotificationsVersion = UUID.read(in);
        UUID environmentVersion = UUID.read(in);
        String languageCode = in.readString();
        String agent = in.readString();
        String buildVersion = in.readString();
        String region = null;
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            // Field 1, length-prefixed: the connection info, written like NameUpdate (its field 1
            // is the region code).
            if (tag >> 2 == 1 && (tag & 1) != 0)
                region = firstString(in.readByteArray());
            else
                skip(in, tag);
        }
        endSection(in);

        c.log("hello user=" + userId + " device=" + deviceId + " clientTime=" + clientTime
                + " build=" + buildVersion + " lang=" + languageCode + " region=" + region
                + " agent=" + agent + " versions games=" + gamesVersion + " pools=" + poolsVersion
                + " friends=" + friendsVersion + " enemies=" + enemiesVersion
                + " rootId=" + suppressNotificationsVersion + " environment=" + environmentVersion);

        ServerState state = c.server.state;
        ServerState.User user = state.user(userId);
        synchronized (state) {
            // The token comes from the app's MeFactory, which this tree does not have, so a change
            // is only logged, not refused with PoopRecord.
            if (user.token != 0 && user.token != token)
                c.log("token of " + userId + " changed");
            user.token = token;
            user.deviceId = deviceId;
            user.languageCode = languageCode;
        }
        c.user = user;
        ClientConnection previous = state.online.put(userId, c);
        if (previous != null && previous != c)
            previous.close();

        NamedRequest named = new NamedRequest();
        named.setPlid(user.plid);
        named.setName(user.name);
        named.setDescription(user.pictureToken);
        named.setOwner(versionId(user.publicId));
        c.send(named);

        if (!state.environmentVersion.equals(environmentVersion)) {
            String http = c.server.getHttpBase();
            UploadUrisPacket uris = new UploadUrisPacket();
            uris.setVersion(versionId(state.environmentVersion));
            uris.setProfileUploadUri(http + "/profile/upload");
            uris.setProfileDownloadUri(http + "/profile");
            // The app derives "users/report", "news" and "profanities" from this one by replacing
            // "report/".
            uris.setReportUploadUri(http + "/report/");
            // GameDownload appends "/<revision>.zip".
            uris.setGameDownloadUri(http + "/games");
            c.send(uris);
        }
    }

    /**
     * Reads "timestamp, 0" of TimestampedMessage2 and the last 0 of AbstractPoopMessage; returns
     * the timestamp, the sequenceId the reply must carry.
     */
    public static long timestamped(POOPInput in) throws IOException {
        long timestamp = in.readVarLong();
        endSection(in);
        endSection(in);
        return timestamp;
    }

    /** Reads to the 0 that ends a section, skipping any optional field in it. */
    public static void endSection(POOPInput in) throws IOException {
        for (int tag = in.readTag(); tag != 0; tag = in.readTag())
            skip(in, tag);
    }

    /**
     * Skips an optional field's value. The message classes write a nested object under low bits 1
     * and a string or byte array under low bits 2 (e.g. NamedRequest's 6, 10 and 13), both with a
     * length first; low bits 0 is a varint.
     */
    public static void skip(POOPInput in, int tag) throws IOException {
        if ((tag & 3) != 0)
            in.readByteArray();
        else
            in.readVarLong();
    }

    /** Field 1 of a nested object's bytes read as a string; null if absent or unreadable. */
    static String firstString(byte[] bytes) {
        POOPInput in = new POOPInput(new ByteArrayInputStream(bytes));
        String value = null;
        try {
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                if (tag >> 2 == 1)
                    value = in.readString();
                else
                    skip(in, tag);
            }
        } catch (IOException e) {
            // only logged, so a layout other than NameUpdate's just gives no region
        }
        return value;
    }

    public static VersionId versionId(UUID id) {
        VersionId version = new VersionId();
        version.setMajor(id.upper);
        version.setMinor(id.lower);
        return version;
    }
}
