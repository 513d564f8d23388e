package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plato.lib.common.POOPInput;
import plato.lib.common.UUID;
import unnamed.KeepAliveAck;
import unnamed.BasePoopEvent;
import unnamed.CatalogPack;
import unnamed.EntryListPacket;
import unnamed.SessionSettings;
import unnamed.TimestampMessage;
import unnamed.SuccessReply;
import unnamed.NamedRequest;
import unnamed.UploadUrisPacket;
import unnamed.NameMessage;
import unnamed.RoomListMessage;
import unnamed.UserProfilePair;
import unnamed.TokenLoginMessage;
import unnamed.UuidVersion;
import unnamed.IdList;
import unnamed.VersionId;

/**
 * The client-to-server requests the stand-in understands, by type id. The wire has no outer
 * framing, so each handler reads exactly what the app's request class writes in writeTo, after the
 * type id (already read): its own fields, its 0, then the sections of its superclasses.
 * SequencedRequest adds "timestamp, 0" (read by {@link #timestamped}) and AbstractPoopMessage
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
        // client's reaper from closing the socket, KeepAliveAck is the one it does not log.
        on(14, (c, in) -> {
            endSection(in);
            endSection(in);
            c.send(new KeepAliveAck());
        });

        // ConnectionStatusNotice: presence, its "timestamp" field holds the NetworkUtils.Status
        // ordinal. Not a SequencedRequest, so there is nothing to answer; those who have the
        // user's conversation open are told.
        on(23, (c, in) -> {
            long status = in.readVarLong();
            endSection(in);
            endSection(in);
            c.user.status = status;
            c.server.presence(c.user);
        });

        // LevelsRequest: the client's level curves version, 0, timestamp. A client without the
        // current version gets the curves (SyncStateMessage, see Games.levels).
        on(51, (c, in) -> {
            UUID version = UUID.read(in);
            endSection(in);
            long timestamp = timestamped(in);
            c.reply(timestamp, version.equals(c.server.state.levelsVersion) ? new SuccessReply() : Games.levels(c.server.state));
        });

        // AckMessage3: the client's heartbeat, no fields of its own.
        on(56, (c, in) -> {
            endSection(in);
            c.reply(timestamped(in), new SuccessReply());
        });

        // ChunksPacket: the client's factors of a backflush number (ProductData 65, sent with
        // StandInServer.deliver): count, each factor's bytes, 0, timestamp. Kept as they came.
        on(64, (c, in) -> {
            int n = (int) in.readVarLong();
            List<java.math.BigInteger> factors = new ArrayList<>();
            for (int i = 0; i < n; i++)
                factors.add(new java.math.BigInteger(in.readByteArray()));
            endSection(in);
            c.user.backflushAnswers.add(factors);
            c.reply(timestamped(in), new SuccessReply());
        });

        // Chat, typing and presence (see Chat). Fields in writeTo order; "0" ends a section.
        // MessageSendPacket: destination, sendTime, text, 0, timestamp.
        on(11, (c, in) -> {
            BasePoopEvent to = addressee(in);
            long sendTime = in.readVarLong();
            String text = in.readString();
            endSection(in);
            Chat.text(c, to, sendTime, text, timestamped(in));
        });
        // DestinationMessage (rich content): destination, sequence (the time), version (the
        // provider's ordinal), token, [6: label], [10: details], 0, timestamp.
        on(89, (c, in) -> {
            BasePoopEvent to = addressee(in);
            long sendTime = in.readVarLong();
            long provider = in.readVarLong();
            String token = in.readString();
            Map<Integer, Object> f = fields(in);
            Chat.rich(c, to, sendTime, provider, token, string(f.get(1)), string(f.get(2)), timestamped(in));
        });
        // TypingNotice (the receipt): sender, device id, message id, [5: group], 0, 0.
        on(27, (c, in) -> {
            UUID sender = UUID.read(in);
            long deviceId = in.readVarLong();
            long messageId = in.readVarLong();
            Map<Integer, Object> f = fields(in);
            endSection(in);
            BasePoopEvent context = f.containsKey(1) ? addressee(nested((byte[]) f.get(1))) : null;
            Chat.receipt(c, sender, deviceId, messageId, context);
        });
        // WatchedProfileMessage: watched, profile version, 0, 0.
        on(20, (c, in) -> {
            BasePoopEvent watched = addressee(in);
            UUID version = UUID.read(in);
            endSection(in);
            endSection(in);
            Chat.watch(c, watched, version);
        });
        // IgnoredMessage: addressee, 0, 0.
        on(21, (c, in) -> {
            BasePoopEvent ignored = addressee(in);
            endSection(in);
            endSection(in);
            Chat.unwatch(c, ignored);
        });
        // ConversationRequest: conversation, flag (in its timestamp field), 0, 0.
        on(22, (c, in) -> {
            BasePoopEvent conversation = addressee(in);
            long flag = in.readVarLong();
            endSection(in);
            endSection(in);
            Chat.typing(c, conversation, flag);
        });

        // Profiles, friends, blocked users (see Social).
        // PoopEventList: count, each UserIdentity (userId, [5: version the client has], 0), 0, timestamp.
        on(86, (c, in) -> {
            int n = (int) in.readVarLong();
            List<UUID> ids = new ArrayList<>();
            List<UUID> versions = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                ids.add(UUID.read(in));
                Map<Integer, Object> f = fields(in);
                versions.add(f.containsKey(1) ? UUID.read(nested((byte[]) f.get(1))) : null);
            }
            endSection(in);
            Social.profiles(c, ids, versions, timestamped(in));
        });
        // Handshake (a user's profile version): who, version, [4: session], 0, 0.
        on(26, (c, in) -> {
            UUID who = UUID.read(in);
            UUID version = UUID.read(in);
            endSection(in);
            endSection(in);
            Social.profileVersion(c, who, version);
        });
        // GroupVersion (a group's profile version): group, version, 0, 0.
        on(36, (c, in) -> {
            UUID group = UUID.read(in);
            UUID version = UUID.read(in);
            endSection(in);
            endSection(in);
            Chat.groupProfile(c, group, version);
        });
        // ProfileUpdate (the user's bio): NameMessage inline (6: text, 0), 0, timestamp. Answered
        // with the stored supplemental profile (RoomListMessage of one UserProfilePair).
        on(95, (c, in) -> {
            NameMessage bio = NameMessage.Companion.fromInput(in);
            endSection(in);
            long timestamp = timestamped(in);
            c.user.bio = bio.getName() == null ? "" : bio.getName();
            c.user.bioVersion = UUID.randomUUID();
            UuidVersion ids = new UuidVersion();
            ids.uuid = versionId(c.user.id);
            ids.version = versionId(c.user.bioVersion);
            UserProfilePair pair = new UserProfilePair();
            pair.user = ids;
            pair.profile = bio;
            RoomListMessage reply = new RoomListMessage();
            reply.setEntries(new UserProfilePair[] {pair});
            c.reply(timestamp, reply);
        });
        // PlatoIdRequest2 (a new Plato id): id, 0, timestamp. An id another user holds is refused;
        // else the user's profile comes back (NamedRequest), others see the new version and the
        // friends online are sent the change (Social.profileChanged).
        on(68, (c, in) -> {
            String plid = in.readString();
            endSection(in);
            long timestamp = timestamped(in);
            boolean taken = false;
            for (ServerState.User u : c.server.state.users.values())
                taken |= u != c.user && plid.equalsIgnoreCase(u.plid);
            if (taken) {
                c.reply(timestamp, Messages.error("The id " + plid + " is taken"));
                return;
            }
            String oldName = c.user.plid;
            c.user.plid = plid;
            c.user.version = UUID.randomUUID();
            NamedRequest named = new NamedRequest();
            named.setPlid(plid);
            named.setName(c.user.name);
            named.setDescription(c.user.pictureToken);
            named.setOwner(versionId(c.user.publicId));
            c.reply(timestamp, named);
            Social.profileChanged(c.server, c.user, oldName);
        });
        // UploadTokenRequest (an upload's auth token): 0, timestamp. Answered with a new token.
        on(30, (c, in) -> {
            endSection(in);
            String token = java.util.UUID.randomUUID().toString();
            c.server.state.uploadTokens.add(token);
            TokenLoginMessage reply = new TokenLoginMessage();
            reply.token = token;
            c.reply(timestamped(in), reply);
        });
        // NicknameMessage (the user's new picture token, from an upload): [6: token], 0, timestamp.
        // The friends online are sent the change.
        on(38, (c, in) -> {
            Map<Integer, Object> f = fields(in);
            c.user.pictureToken = f.containsKey(1) ? new String((byte[]) f.get(1), StandardCharsets.UTF_8) : null;
            c.user.version = UUID.randomUUID();
            c.reply(timestamped(in), new SuccessReply());
            Social.profileChanged(c.server, c.user, c.user.plid);
        });
        // GroupSessionUpdateRequest (supplemental profiles wanted): 0, count, (id, version, 0)...,
        // 0, timestamp. Answered with each bio newer than the version given; users without a bio
        // are listed by id only.
        on(93, (c, in) -> {
            endSection(in);
            int n = (int) in.readVarLong();
            List<UserProfilePair> pairs = new ArrayList<>();
            List<VersionId> none = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                UuidVersion wanted = UuidVersion.Companion.readFrom(in);
                UUID id = new UUID(wanted.uuid);
                ServerState.User user = c.server.state.users.get(id);
                if (user == null || user.bio.isEmpty()) {
                    none.add(wanted.uuid);
                } else if (!user.bioVersion.equals(new UUID(wanted.version))) {
                    UuidVersion ids = new UuidVersion();
                    ids.uuid = wanted.uuid;
                    ids.version = versionId(user.bioVersion);
                    UserProfilePair pair = new UserProfilePair();
                    pair.user = ids;
                    pair.profile = new NameMessage();
                    pair.profile.setName(user.bio);
                    pairs.add(pair);
                }
            }
            endSection(in);
            RoomListMessage reply = new RoomListMessage();
            reply.setEntries(pairs.toArray(new UserProfilePair[0]));
            if (!none.isEmpty()) {
                IdList list = new IdList();
                list.setIds(none.toArray(new VersionId[0]));
                reply.setUuidList(list);
            }
            c.reply(timestamped(in), reply);
        });
        // UuidListMessage2 (Network.sendStatus, after a supplemental profile reply): [5: IdList],
        // 0, timestamp. The stand-in sends no profile changes unasked, so it only acknowledges.
        on(94, (c, in) -> {
            endSection(in);
            c.reply(timestamped(in), new SuccessReply());
        });
        // Account backup and recovery (Accounts): NameRequest 57 [6: e-mail], 0; CodePacket 44
        // code, 0; EmailRequest 39 e-mail, 0; LoginCodeRequest 45 code, 0; PendingMessagesPacket 62
        // [5: pending messages], 0 (delete the account); each then the timestamp.
        on(57, (c, in) -> {
            Map<Integer, Object> f = fields(in);
            Accounts.backUp(c, new String((byte[]) f.get(1), StandardCharsets.UTF_8), timestamped(in));
        });
        on(44, (c, in) -> {
            String code = in.readString();
            endSection(in);
            Accounts.confirmBackUp(c, code, timestamped(in));
        });
        on(39, (c, in) -> {
            String email = in.readString();
            endSection(in);
            Accounts.recover(c, email, timestamped(in));
        });
        on(62, (c, in) -> {
            endSection(in);
            Accounts.delete(c, timestamped(in));
        });
        on(45, (c, in) -> {
            String code = in.readString();
            endSection(in);
            Accounts.logIn(c, code, timestamped(in));
        });
        // RemoveFriendRequest (NetworkUtils.addFriend, which the app calls only from its remove-friend
        // flows): 0, id, 0, timestamp.
        on(40, (c, in) -> {
            endSection(in);
            UUID id = UUID.read(in);
            endSection(in);
            Social.removeFriend(c, id, timestamped(in));
        });
        // TextNotice (friend request by Plato id, NetworkUtils.updateProfileId): [6: plato id], 0, timestamp.
        on(24, (c, in) -> {
            String platoId = string(fields(in).get(1));
            Social.addFriendByPlatoId(c, platoId, timestamped(in));
        });
        // KipMessage (answer to a friend request): inviter, accepted, time, 0, timestamp.
        on(28, (c, in) -> {
            UUID inviter = UUID.read(in);
            boolean accepted = in.readBoolean();
            long time = in.readVarLong();
            endSection(in);
            Social.answerFriend(c, inviter, accepted, time, timestamped(in));
        });
        // DeclineRequest (block) and CancelRequest (unblock) a user: 0, id, 0, timestamp.
        on(42, (c, in) -> {
            endSection(in);
            UUID id = UUID.read(in);
            endSection(in);
            Social.block(c, id, null, true, timestamped(in));
        });
        on(43, (c, in) -> {
            endSection(in);
            UUID id = UUID.read(in);
            endSection(in);
            Social.block(c, id, null, false, timestamped(in));
        });
        // BelberixIdPacket (block) and BelberixIdRequest (unblock) a plato id: id, 0, timestamp.
        on(1, (c, in) -> {
            String platoId = in.readString();
            endSection(in);
            Social.block(c, null, platoId, true, timestamped(in));
        });
        on(10, (c, in) -> {
            String platoId = in.readString();
            endSection(in);
            Social.block(c, null, platoId, false, timestamped(in));
        });
        // RecipientMessage (NetworkUtils.blockAddressee, the chat's "enable notifications") and
        // WhisperPacket (DisableNotificationsAction): who, 0, timestamp.
        on(41, (c, in) -> {
            BasePoopEvent who = addressee(in);
            endSection(in);
            Social.suppress(c, who, false, timestamped(in));
        });
        on(34, (c, in) -> {
            BasePoopEvent who = addressee(in);
            endSection(in);
            Social.suppress(c, who, true, timestamped(in));
        });

        // GroupRenameEvent (NetworkUtils.fetchXp, a user's XP): [6: plato id], [9: user id], 0,
        // timestamp. Answered with the user's XP by game (GroupListMessage), or empty.
        on(54, (c, in) -> {
            Map<Integer, Object> f = fields(in);
            long timestamp = timestamped(in);
            ServerState.User user = f.containsKey(2) ? c.server.state.users.get(UUID.read(nested((byte[]) f.get(2)))) : null;
            if (user == null || user.xp.isEmpty()) {
                c.reply(timestamp, new SuccessReply());
                return;
            }
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            unnamed.PoopOutput out = new unnamed.PoopOutput(bytes);
            for (Map.Entry<String, Long> e : user.xp.entrySet()) {
                out.writeString(e.getKey());
                out.writeLong(e.getValue());
                out.writeInt(0);
            }
            out.flush();
            List<unnamed.GameVersionInfo> members = new ArrayList<>();
            POOPInput read = nested(bytes.toByteArray());
            for (int i = 0; i < user.xp.size(); i++)
                members.add(unnamed.GameVersionInfo.Companion.parse(read));
            unnamed.GroupListMessage reply = new unnamed.GroupListMessage();
            reply.setMembers(members.toArray(new unnamed.GameVersionInfo[0]));
            c.reply(timestamp, reply);
        });

        // The shop (see Shop). VersionPacket (the inventory): version, 0, timestamp.
        on(72, (c, in) -> {
            VersionId.Companion.parse(in);
            endSection(in);
            Shop.inventory(c, timestamped(in));
        });
        // WalletRequest (NetworkUtils.fetchWallet): 0, timestamp. The app takes the balance from
        // the unasked TimeRange; the reply's is only checked for an error.
        on(76, (c, in) -> {
            endSection(in);
            c.send(Shop.balance(c.user));
            c.reply(timestamped(in), Shop.balance(c.user));
        });
        // VersionedUserMessage (NetworkUtils.fetchUserEffects): version, user, 0, timestamp. The
        // stand-in keeps no timed effects, so there is never a newer list than the client's.
        on(75, (c, in) -> {
            VersionId.Companion.parse(in);
            VersionId.Companion.parse(in);
            endSection(in);
            c.reply(timestamped(in), new SuccessReply());
        });
        // PoopEmptyMessage (buy with coins, or with [5: recipient] a gift): 0, sku, [5], 0, timestamp.
        on(92, (c, in) -> {
            endSection(in);
            long sku = in.readVarLong();
            Map<Integer, Object> f = fields(in);
            if (f.containsKey(1))
                Shop.gift(c, sku, UUID.read(nested((byte[]) f.get(1))), timestamped(in));
            else
                Shop.buy(c, sku, timestamped(in));
        });
        // EquipItemRequest (equip or unequip): item (sku, purchase time, last used, [4: 1 = equip]), 0, timestamp.
        on(0x5a, (c, in) -> {
            unnamed.TimestampedMessage item = unnamed.TimestampedMessage.Companion.parseFrom(in);
            endSection(in);
            Shop.equip(c, item.getRoomId(), item.getUserId(), item.getTimestamp() == 1, timestamped(in));
        });

        // Private groups and public rooms (see Groups).
        // DefinitionPacket (create) and NewDefinitionMessage (edit): GroupInfo, 0, group id, 0, timestamp.
        on(79, (c, in) -> {
            Groups.Info info = groupInfo(in);
            endSection(in);
            UUID groupId = UUID.read(in);
            endSection(in);
            Groups.create(c, groupId, info, timestamped(in));
        });
        on(82, (c, in) -> {
            Groups.Info info = groupInfo(in);
            endSection(in);
            UUID groupId = UUID.read(in);
            endSection(in);
            Groups.edit(c, groupId, info, timestamped(in));
        });
        // GroupRequestPacket (join a group the user is invited to: group id, 0) and VersionRequest
        // (list version, 0): then timestamp.
        on(46, (c, in) -> {
            UUID groupId = UUID.read(in);
            endSection(in);
            Groups.join(c, groupId, timestamped(in));
        });
        on(55, (c, in) -> {
            UUID.read(in);
            endSection(in);
            Groups.fetch(c, timestamped(in));
        });
        // UserIdRequest (add a member): user, 0, group, 0, timestamp.
        on(88, (c, in) -> {
            UUID userId = UUID.read(in);
            endSection(in);
            UUID groupId = UUID.read(in);
            endSection(in);
            Groups.addMember(c, groupId, userId, timestamped(in));
        });
        // InviteMessage: invitee, group, time, 0, timestamp.
        on(5, (c, in) -> {
            UUID invitee = UUID.read(in);
            UUID groupId = UUID.read(in);
            long time = in.readVarLong();
            endSection(in);
            Groups.invite(c, invitee, groupId, time, timestamped(in));
        });
        // GroupInviteReply: target, sent time, accepted, 0, timestamp.
        on(12, (c, in) -> {
            BasePoopEvent target = addressee(in);
            in.readVarLong();
            boolean accepted = in.readBoolean();
            endSection(in);
            Groups.answerInvite(c, target, accepted, timestamped(in));
        });
        // GroupMemberMessage: group, who, [4: role], 0, timestamp.
        on(37, (c, in) -> {
            UUID groupId = UUID.read(in);
            UUID who = UUID.read(in);
            Map<Integer, Object> f = fields(in);
            long role = f.containsKey(1) ? (Long) f.get(1) : -1;
            Groups.member(c, groupId, who, role, timestamped(in));
        });
        // StateChangePacket (NetworkUtils.updateGroupMembers: leave, a member's role, the user's own
        // notification settings): UpdateBatch (membership id: 0 removed, 1 member, 2 moderator,
        // 3 admin, 4 owner; [5: ranges]; 0), [5: user, else this user], 0, group, 0, timestamp.
        // The user's own settings are the real server's notifications, which the stand-in does not
        // send, so there is nothing to keep.
        on(81, (c, in) -> {
            long membership = in.readVarLong();
            endSection(in);
            Map<Integer, Object> f = fields(in);
            UUID groupId = UUID.read(in);
            endSection(in);
            UUID who = f.containsKey(1) ? UUID.read(nested((byte[]) f.get(1))) : c.user.id;
            long timestamp = timestamped(in);
            if (membership == 0 || !who.equals(c.user.id))
                Groups.member(c, groupId, who, membership == 0 ? -1 : membership >= 4 ? 2 : membership == 3 ? 1 : 0, timestamp);
            else
                c.reply(timestamp, new SuccessReply());
        });
        // GroupIdPacket (members and roles): group, 0, timestamp.
        on(6, (c, in) -> {
            UUID groupId = UUID.read(in);
            endSection(in);
            Groups.details(c, groupId, timestamped(in));
        });
        // HistoryRequest (follow): group or room, last message id, last control id, 0, timestamp.
        on(35, (c, in) -> {
            UUID id = UUID.read(in);
            long from = in.readVarLong();
            in.readVarLong();
            endSection(in);
            Groups.follow(c, id, from, timestamped(in));
        });
        // UnfollowGroupRequest (unfollow): 0, id, 0, timestamp.
        on(29, (c, in) -> {
            endSection(in);
            UUID id = UUID.read(in);
            endSection(in);
            Groups.unfollow(c, id, timestamped(in));
        });
        // GroupTextRequest (room or group message): text, 0, group, 0, timestamp.
        on(52, (c, in) -> {
            String text = in.readString();
            endSection(in);
            UUID id = UUID.read(in);
            endSection(in);
            Groups.text(c, id, text, timestamped(in));
        });

        // Games (see Games).
        // SessionJoinPacket (invitation): destination, session, time, game (id, version, 0),
        // settings, 0, timestamp.
        on(2, (c, in) -> {
            BasePoopEvent destination = addressee(in);
            UUID sessionId = UUID.read(in);
            long time = in.readVarLong();
            String gameType = in.readString();
            long protocolVersion = in.readVarLong();
            endSection(in);
            byte[] settings = in.readByteArray();
            endSection(in);
            Games.invite(c, destination, sessionId, time, gameType, protocolVersion, settings, timestamped(in));
        });
        // SessionFlagMessage (acceptance): session, delay, accepted, 0, timestamp.
        on(3, (c, in) -> {
            UUID sessionId = UUID.read(in);
            in.readVarLong();
            boolean accepted = in.readBoolean();
            endSection(in);
            Games.answer(c, sessionId, accepted, timestamped(in));
        });
        // PSessionIdRequest (open) and SessionOnlyPacket (ignore): session, 0, 0.
        on(7, (c, in) -> {
            UUID sessionId = UUID.read(in);
            endSection(in);
            endSection(in);
            Games.join(c, sessionId);
        });
        on(8, (c, in) -> {
            UUID sessionId = UUID.read(in);
            endSection(in);
            endSection(in);
            Games.leave(c, sessionId);
        });
        // SessionPacket (fetch a session): session, 0, timestamp.
        on(13, (c, in) -> {
            UUID sessionId = UUID.read(in);
            endSection(in);
            Games.fetch(c, sessionId, timestamped(in));
        });
        // MoveRequest: session, move, [4: sequence], [8: deadline], [15: extra], 0, timestamp.
        on(9, (c, in) -> {
            UUID sessionId = UUID.read(in);
            byte[] move = in.readByteArray();
            Map<Integer, Object> f = fields(in);
            Games.move(c, sessionId, move, (byte[]) f.get(3), timestamped(in));
        });
        // Room tables (see Tables). GameSettingsPacket (open a table): session, chat group, game
        // (id, version, 0), settings, 0, room, 0, timestamp.
        on(61, (c, in) -> {
            UUID sessionId = UUID.read(in);
            UUID chat = UUID.read(in);
            String gameType = in.readString();
            long protocolVersion = in.readVarLong();
            endSection(in);
            byte[] settings = in.readByteArray();
            endSection(in);
            UUID roomId = UUID.read(in);
            endSection(in);
            Tables.open(c, roomId, sessionId, chat, gameType, protocolVersion, settings, timestamped(in));
        });
        // JoinTableRequest (sit at a table): session, 0, room, 0, timestamp.
        on(53, (c, in) -> {
            UUID sessionId = UUID.read(in);
            endSection(in);
            UUID roomId = UUID.read(in);
            endSection(in);
            Tables.sit(c, sessionId, roomId, timestamped(in));
        });
        // PoopFooter (NetworkUtils.fetchAppInvitation, the text the user shares to invite others):
        // 0, timestamp. Answered with the invitation naming the user's Plato id (AppInvitationMessage).
        on(32, (c, in) -> {
            endSection(in);
            unnamed.AppInvitationMessage invitation = new unnamed.AppInvitationMessage();
            invitation.text = "Play with me! My id is " + c.user.plid;
            c.reply(timestamped(in), invitation);
        });
        // SubscriptionTokenMessage (a store purchase's receipt, see Shop): package, store id,
        // token, 0, timestamp.
        on(74, (c, in) -> {
            String packageName = in.readString();
            String storeSku = in.readString();
            String token = in.readString();
            endSection(in);
            Shop.receipt(c, packageName, storeSku, token, timestamped(in));
        });
        // TokenMessage (FcmTokenManager.updateToken, the device's push token): token, 0, timestamp.
        on(15, (c, in) -> {
            String token = in.readString();
            endSection(in);
            c.user.pushToken = token;
            c.reply(timestamped(in), new SuccessReply());
        });
        // Matchmaking pools (see Pools). PoolRequest (search a pool): pool id, 0, timestamp;
        // ClosePoolRequest (stop searching): pool id, 0, 0.
        on(19, (c, in) -> {
            String poolId = in.readString();
            endSection(in);
            Pools.search(c, poolId, timestamped(in));
        });
        on(25, (c, in) -> {
            String poolId = in.readString();
            endSection(in);
            endSection(in);
            Pools.leave(c, poolId);
        });
        // PoolVersionMessage (a pool's board): version, pool id, 0, timestamp; PoolRequest2 (the
        // user's rank in a pool): pool id, [5: reference id], 0, timestamp.
        on(47, (c, in) -> {
            UUID.read(in);
            String poolId = in.readString();
            endSection(in);
            Pools.board(c, poolId, timestamped(in));
        });
        on(48, (c, in) -> {
            String poolId = in.readString();
            endSection(in);
            Pools.userRank(c, poolId, timestamped(in));
        });
        // MessageNotice (NetworkUtils.fetchUserGameStats / fetchGameStats, a user's stats in a
        // game): user (own or public id), game (id, version, 0), [1: pool], 0, timestamp.
        on(63, (c, in) -> {
            UUID user = UUID.read(in);
            ServerState.User byPublicId = c.server.state.users.containsKey(user) ? null : c.server.state.byPublicId(user);
            if (byPublicId != null)
                user = byPublicId.id;
            String gameType = in.readString();
            in.readVarLong();
            endSection(in);
            Map<Integer, Object> f = fields(in);
            Games.stats(c, user, gameType, string(f.get(1)), timestamped(in));
        });
        // GameVersionMessage (LeaderBoardManager's board and rank requests): game id, count,
        // version, [1: board id], [2: IdList of users], [3: offset], 0, timestamp.
        on(91, (c, in) -> {
            String gameType = in.readString();
            long count = in.readVarLong();
            UUID.read(in);
            Map<Integer, Object> f = fields(in);
            List<UUID> users = null;
            if (f.get(2) != null) {
                POOPInput ids = nested((byte[]) f.get(2));
                users = new ArrayList<>();
                for (long n = ids.readVarLong(); n > 0; n--)
                    users.add(UUID.read(ids));
            }
            long offset = f.get(3) != null ? (Long) f.get(3) : 0;
            Games.ranking(c, gameType, count, string(f.get(1)), users, offset, timestamped(in));
        });
        // The game hub's casual games (see Tables.discoverable). ProjectionNotice (follow a game
        // list): [1: ClientStatus (1: the list's id, 2: retrieved at)], 0, timestamp; SyncRequest
        // (stop following): 0, timestamp.
        on(96, (c, in) -> {
            Map<Integer, Object> f = fields(in);
            Tables.discoverable(c, firstString((byte[]) f.get(1)), timestamped(in));
        });
        on(33, (c, in) -> {
            endSection(in);
            c.reply(timestamped(in), new SuccessReply());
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
     * with the user's NamedRequest, which the client takes as "connected" (only MustUpgradeMessage and
     * PoopRecord are not), then the URIs if the client's copy is of another version, the server
     * time, the game list and shop catalogue URLs (served over HTTP), the friend and blocked
     * lists if the client's versions differ, and what was kept while the user was offline.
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

        if (c.server.state.outdatedBuilds.contains(buildVersion)) {
            c.log("hello from outdated build " + buildVersion + ": must update");
            c.send(new unnamed.MustUpgradeMessage());
            c.close();
            return;
        }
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
            user.region = region;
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

        TimestampMessage time = new TimestampMessage();
        time.setTimestamp(System.currentTimeMillis());
        // The number of users online: the app shows it on its conversations list.
        time.setMaintenanceTime(state.online.size());
        c.send(time);
        if (!state.gamesVersion.equals(gamesVersion)) {
            // No items inline: the app downloads the list from the URL in the title.
            CatalogPack games = new CatalogPack();
            games.setVersion(versionId(state.gamesVersion));
            // One chunk: no parent (the head) and no child (the last).
            EntryListPacket chunk = new EntryListPacket();
            chunk.setNode(versionId(state.gamesVersion));
            games.setItems(chunk);
            games.setTitle(c.server.getHttpBase() + "/gamelist.json");
            c.send(games);
        }
        SessionSettings catalog = new SessionSettings();
        catalog.setVersion(versionId(state.catalogVersion));
        catalog.setLabel(c.server.getHttpBase() + "/catalog.json");
        c.send(catalog);
        if (!state.poolsVersion.equals(poolsVersion))
            c.send(Pools.list(state, user));
        if (!user.friendsVersion.equals(friendsVersion))
            Social.sendFriends(c.server, user, null);
        if (!user.blockedVersion.equals(enemiesVersion))
            c.send(Social.blockedList(state, user, null));
        c.server.deliverPending(c);
    }

    /**
     * Reads "timestamp, 0" of SequencedRequest and the last 0 of AbstractPoopMessage; returns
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

    /**
     * Reads a section's optional fields up to its 0, by field number (tag >> 2): a Long, or the
     * byte[] of a length-prefixed value.
     */
    public static Map<Integer, Object> fields(POOPInput in) throws IOException {
        Map<Integer, Object> f = new HashMap<>();
        for (int tag = in.readTag(); tag != 0; tag = in.readTag())
            f.put(tag >> 2, (tag & 3) != 0 ? in.readByteArray() : (Object) in.readVarLong());
        return f;
    }

    /** An addressee written inline (BasePoopEvent: 0 = a user, 1 = a group or room). */
    static BasePoopEvent addressee(POOPInput in) throws IOException {
        return BasePoopEvent.Companion.parse(in);
    }

    /** A length-prefixed value's bytes, to read an object from. */
    static POOPInput nested(byte[] bytes) {
        return new POOPInput(new ByteArrayInputStream(bytes));
    }

    /** An optional string field's value from {@link #fields}, or null. */
    static String string(Object value) {
        return value != null ? new String((byte[]) value, StandardCharsets.UTF_8) : null;
    }

    /** GroupInfo: name, [6: label], [10: note], [13: acl], 0. */
    static Groups.Info groupInfo(POOPInput in) throws IOException {
        Groups.Info info = new Groups.Info();
        info.name = in.readString();
        Map<Integer, Object> f = fields(in);
        info.label = string(f.get(1));
        info.note = string(f.get(2));
        info.acl = (byte[]) f.get(3);
        return info;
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
