/*
 * Stores the app's local state and reads it back. It uses one SQLite database opened through
 * DatabaseHelper, a few Java-serialized files in the app files directory, and an in-memory LRU
 * cache of addressees. initialize must run before anything else: it sets filesDir, opens the read
 * and write handles, loads the current user and loads the favourites file "i". Addressee lookups
 * try the special accounts first, then the cache, then tables t4, t5 or t8, and otherwise post a
 * profile request on the main handler. Messages live in t0 and become typed Message objects
 * through messageFromCursor and readMessage; conversations live in t2 and session blobs in t1.
 */
package com.belberix;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.LruCache;

import com.google.firebase.perf.metrics.Trace;
import com.belberix.addressee.Addressee;
import com.belberix.addressee.Group;
import com.belberix.addressee.Individual;
import com.belberix.game.GameIdConstant;
import com.belberix.game.discoverable.DiscoverableGameDAO;
import com.belberix.messages.IANMessage;
import com.belberix.messages.Message;
import com.belberix.messages.MessageDAO;
import com.belberix.messages.RichContentMessage;
import com.belberix.network.Network;
import com.belberix.realm.RealmData;
import com.belberix.rooms.BlockedTableManager;
import com.belberix.rooms.GroupManager;
import com.belberix.rooms.PrivateGroup;
import com.belberix.rooms.PublicGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import plato.lib.common.UUID;

import unnamed.AcceptanceMessage;
import unnamed.ClientSystemMessage;
import unnamed.AppLogger;
import unnamed.BasePoopEvent;
import unnamed.EmptyMessage;
import unnamed.EntryListMessage;
import unnamed.ExceptionUtils;
import unnamed.FavoritesStore;
import unnamed.FriendInvitationMessage;
import unnamed.FriendInviteResponse;
import unnamed.GameMessage;
import unnamed.GameType;
import unnamed.GameTypeTable;
import unnamed.GiftMessage;
import unnamed.GroupInvitationMessage;
import unnamed.GroupInvitationResponseMessage;
import unnamed.GroupMemberTypeChangeMessage;
import unnamed.GroupProfileUpdateMessage;
import unnamed.LogDispatcher;
import unnamed.MatchFailedMessage;
import unnamed.MatchMadeMessage;
import unnamed.MeFactory;
import unnamed.MessageBucket;
import unnamed.MoveMessage;
import unnamed.NamedVersionPacket;
import unnamed.PSessionInvitationMessage;
import unnamed.PoolTable;
import unnamed.PreferencesFlag;
import unnamed.PrivateGroupInviteMessage;
import unnamed.PrivateGroupJoinMessage;
import unnamed.PrivateGroupRoleChangeMessage;
import unnamed.PrivateGroupTextMessage;
import unnamed.ProfileUpdateMessage;
import unnamed.PublicGroupStore;
import unnamed.PublicGroupDao;
import unnamed.PublicGroupTextMessage;
import unnamed.PerfTracer;
import io.realm.Realm;
import unnamed.SkuStore;
import unnamed.StatsUpdateMessage;
import unnamed.StreamCloser;
import unnamed.SupplProfileDao;
import unnamed.ChatTextMessage;
import unnamed.MoveUpdatePacket;

/**
 * Every member is static and shares databaseHelper, the two database handles, filesDir and
 * addresseeCache, so no read or write here works until initialize or reopenDatabases has set them.
 */
public class LocalData {
    /**
     * Subfolder of filesDir that getGameDirectory and getCacheFile build paths in and that
     * deleteFileCache removes with all its contents.
     */
    private static final String GROUP_FOLDER = "g";
    /**
     * Replaced on every reopenDatabases; resetDatabase closes it before deleting the database file
     * "d".
     */
    public static DatabaseHelper databaseHelper;
    /**
     * Set to true at the end of initialize even when file "i" is missing or unreadable, so it only
     * says that initialize has run.
     */
    public static boolean initialized = false;
    /**
     * Holds the result of loadMeIfNeeded: true only when the preferences read flag is on, in which
     * case initialize did not load App.me.
     */
    public static boolean fromPreferences = false;

    /**
     * Used by every query here; writeDatabase is used by every insert, update and delete.
     */
    public static SQLiteDatabase readDatabase;
    public static SQLiteDatabase writeDatabase;
    public static File filesDir;
    /**
     * The order of this array fixes the cursor indexes that readMessage and messageFromCursor
     * read: 0 a local id, 1 b type ordinal, 2 c session id, 3 d payload, 4 e status ordinal, 5 g
     * sender id, 6 j created time, 7 k group id, 8 h received time, 9 i retry count, 10 f
     * addressee JSON. Reordering it breaks every reader.
     */
    public static final String[] messageColumns = {
        "a", "b", "c", "d", "e", "g", "j", "k", "h", "i", "f"
    };

    /**
     * Page size for readMessages; a page can still come back shorter when rows fail to parse or
     * map to null.
     */
    private static final short LIMIT_READ_MESSAGES = 32;
    /**
     * Page size shared by readPublicGroupMessages and readPrivateGroupMessages.
     */
    private static final short LIMIT_READ_PUBLIC_GROUP_MESSAGES = 32;

    /**
     * LruCache counts entries here because sizeOf is not overridden: 120 addressees when the SDK
     * level is exactly KitKat, 180 on every other level.
     */
    private static final int ADDRESSEE_CACHE_SIZE = Build.VERSION.SDK_INT == (Build.VERSION_CODES.KITKAT)
        ? 120 : 180;

    /**
     * Keys are addressee.toJsonString(); getCachedAddressee, cacheAddressee and
     * updateCachedAddressee synchronize on this object around each access.
     */
    public static final LruCache<String, Addressee> addresseeCache
        = new LruCache<String, Addressee>(ADDRESSEE_CACHE_SIZE);

    /**
     * 1000 * 60 * 60 * 24 * 5 = 432,000,000 ms, five days; the product still fits in an int, whose
     * maximum is about 2.1 billion.
     */
    private static final int TTL_PSESSION = 1000 * 60 * 60 * 24 * 5;

    /**
     * Rewrites only column e, which holds the status ordinal, of the t0 row whose local id a
     * equals uid; when no row matches, nothing changes.
     */
    public static void updateStatus(long uid, Message.Status newStatus) {
        ContentValues cv = new ContentValues();
        cv.put("e", newStatus.ordinal());
        writeDatabase.update("t0", cv, "a= ?", new String[]{Long.toString(uid)});
    }

    /**
     * Reads the single Throwable that saveThrowable wrote to file "h" and always deletes the file
     * afterwards, so each saved throwable is returned at most once. A missing file gives null
     * silently; other IO errors are logged and also give null.
     */
    public static Throwable loadThrowable() {

        File appStats = new File(filesDir, "h");
        ObjectInputStream ois = null;
        Throwable t = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(appStats));

            t = (Throwable) StreamCloser.INSTANCE.readChecked(ois, Throwable.class);

        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            LogDispatcher.INSTANCE.logError(
                e,
                "loadThrowable error: " + e.getMessage());
        } finally {
            StreamCloser.INSTANCE.closeQuietly(ois);
            // The delete sits in finally so that an unreadable file is also removed and is not
            // read again on the next call.
            appStats.delete();
        }
        return t;
    }

    /**
     * A null throwable is ignored; otherwise any earlier file "h" is overwritten, so only the
     * latest throwable is kept.
     */
    public static void saveThrowable(Throwable t) {
        if(t == null) {
            return;
        }
        File appStats = new File(filesDir, "h");
        ObjectOutputStream oos = null;
        boolean saved = false;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(appStats));
            oos.writeObject(t);
            saved = true;
        } catch (IOException e) {
            LogDispatcher.INSTANCE.logError(
                e,
                "saveThrowable error: " + e.getMessage());
        } finally {
            StreamCloser.INSTANCE.closeQuietly(oos);
            // the file is kept only when the throwable was written completely
            if (!saved) {
                appStats.delete();
            }
        }

    }

    /**
     * DatabaseUtils.queryNumEntries counts the rows of the table with a COUNT query; getDebugStats
     * calls it once per table.
     */
    public static long countRows(String tableName) {
        return DatabaseUtils.queryNumEntries(readDatabase, tableName);
    }

    /**
     * Order matters: filesDir must be set before any file is read, reopenDatabases must open the
     * handles before loadMeIfNeeded queries t4, and initRealm runs once the current user is known.
     * The favourites file is read last, and initialize returns whether the current user is to come
     * from preferences.
     */
    public static boolean initialize() {
        Trace trace = PerfTracer.startTrace("LocalData.onCreate");

        filesDir = App.context.getFilesDir();

        reopenDatabases();

        fromPreferences = loadMeIfNeeded();

        initRealm();

        ObjectInputStream ois = null;
        try {
            LinkedHashSet<Addressee> individuals = new LinkedHashSet<>();

            File appStats = new File(filesDir, "i");
            ois = new ObjectInputStream(new FileInputStream(appStats));

            // The file layout matches saveIndividuals: the root UUID object, an int count, then
            // that many addressee key strings, each turned back into an Addressee by
            // App.parseAddressee.
            UUID rootId = (UUID) StreamCloser.INSTANCE.readChecked(ois, UUID.class);
            int size = ois.readInt();
            for (int i = 0; i < size; i++) {
                individuals.add(App.parseAddressee((String) StreamCloser.INSTANCE.readChecked(ois, String.class)));
            }
            // App fields are assigned only after the whole loop succeeds, so a truncated or
            // unreadable file leaves the earlier favourites and rootId in place.
            App.favoriteAddressees = individuals;
            App.rootId = rootId;

        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            // an empty file ends with EOF, which is not reported
            if (!(e instanceof EOFException)) {
                AppLogger.INSTANCE.logThrowable(e);
            }
        } finally {
            StreamCloser.INSTANCE.closeQuietly(ois);
            // Stopped in finally, so the trace also ends when the file is missing or an exception
            // was caught.
            trace.stop();
        }
        initialized = true;

        return fromPreferences;
    }

    /**
     * The id comes from MeFactory.currentId and the profile from loadIndividual, so the data comes
     * from the addressee cache or t4. When no row exists, the Individual has no name and
     * resolveAddressee posts a profile request for it.
     */
    public static Individual loadMe() {
        UUID uid = MeFactory.currentId();
        App.serverTime = MeFactory.create();

        Individual me = loadIndividual(uid);

        return me;
    }

    /**
     * Runs the shell command "pm clear" for this package and blocks until it exits, logging the
     * exit value. When the command cannot start, the IOException is logged and the method returns
     * without waiting.
     */
    public static void clearAppData() {
        Process process;
        try {
            process = Runtime.getRuntime().exec("pm clear " + App.context.getPackageName());
            if (process == null) {
                return;
            }
        } catch (IOException e) {
            AppLogger.INSTANCE.logThrowable(e);
            return;
        }
        try {
            int exitValue = process.waitFor();
            AppLogger.INSTANCE.logDebug("pm clear exit value " + exitValue);
            process.destroy();
        } catch (InterruptedException e) {
            AppLogger.INSTANCE.logThrowable(e);
        } finally {
            process.destroy();
        }
    }

    /**
     * With the read flag on, the method only logs a warning and returns true, leaving App.me
     * untouched. Otherwise it loads App.me through loadMe, logs its id and name, and returns
     * false.
     */
    public static boolean loadMeIfNeeded() {
        boolean didLoadFromPreferences = false;

        // Only read from preferences if flag enabled
        if (PreferencesFlag.shouldReadFromPreferences()) {
            AppLogger.INSTANCE.logWarning("Read from Preferences");
            return true;
        }

        App.me = loadMe();
        LogDispatcher.INSTANCE.logInfo(App.me.getId().toString(), App.me.getName());

        return didLoadFromPreferences;
    }

    /**
     * With the write flag on, the method returns after a warning. Otherwise it builds App.me's
     * JSON, adds its name, picture token and public id, and passes the object to
     * LogDispatcher.logEvent. A JSONException is logged, and the event is still sent with whatever
     * fields were added.
     */
    public static void saveMeToPreferences() {
        // Only write to preferences if flag enabled
        if(PreferencesFlag.shouldWriteToPreferences()) {
            AppLogger.INSTANCE.logWarning("Wrote to Preferences");
            return;
        }

        JSONObject json = App.me.toJson();
        try {
            json.put("name", App.me.getName());
            json.put("picture_token", App.me.getPictureToken());
            json.put("publicId", App.me.getPublicId());
        } catch (JSONException e) {
            AppLogger.INSTANCE.logThrowable(e);
            String message = "Failed to compose JSON object for reporting when writing App.me " +
                    "to SharedPreferences";
            LogDispatcher.INSTANCE.logError(e, message);
        }
        LogDispatcher.INSTANCE.logEvent("app", json, "error", "Failed to write App.me to SharedPreferences");
    }

    /**
     * Removes the whole "g" folder under filesDir, including every nested file and directory,
     * through deleteRecursively.
     */
    public static void deleteFileCache() {
        deleteRecursively(new File(filesDir, GROUP_FOLDER));
    }

    /**
     * Delegates the migration of blocked users to RealmData; initialize calls it after the
     * database is open and the current user is known.
     */
    public static void initRealm() {
        RealmData.Companion.migrateBlockedUsers();
    }

    /**
     * Saves the current user to preferences, deletes the database and opens a fresh one.
     */
    public static void resetDatabase() {
        // Save remaining preference data to preferences
        saveMeToPreferences();

        // Close database
        databaseHelper.close();

        // Delete database
        App.context.deleteDatabase("d");

        // Reopen the database
        reopenDatabases();
    }

    /**
     * Creating a helper and asking it for databases opens file "d" and runs onCreate, onUpgrade or
     * onDowngrade as its version requires. Old handles are closed first, so after resetDatabase
     * has deleted the file this call builds a fresh schema.
     */
    public static void reopenDatabases() {
        databaseHelper = new DatabaseHelper();
        if (readDatabase != null) {
            readDatabase.close();
        }
        readDatabase = databaseHelper.getReadableDatabase();
        if (writeDatabase != null) {
            writeDatabase.close();
        }
        writeDatabase = databaseHelper.getWritableDatabase();
    }

    /**
     * Empties the addressee cache; later lookups read from the tables again.
     */
    public static void clearCache() {
        addresseeCache.evictAll();
    }

    /**
     * t8 has no pi column, and saveAddressee writes pi only when the table is t4.
     */
    public static void saveIndividualT8(Individual individual) {
        saveAddressee(individual, "t8");
    }

    /**
     * The t4 row is what resolveAddressee and findIndividualIdByPublicId read; saving also
     * refreshes the cache entry.
     */
    public static void saveIndividualT4(Individual individual) {
        saveAddressee(individual, "t4");
    }

    /**
     * Looks only in the cache and t8, unlike resolveAddressee. When neither has the individual,
     * the same object comes back unchanged and no profile request is posted.
     */
    public static Individual resolveIndividual(Individual individual) {
        Individual cachedIndividual = loadCachedIndividual(individual);
        if (null != cachedIndividual) {
            return cachedIndividual;
        }
        return individual;
    }

    /**
     * Events that are EmptyMessage become an Individual; any other event type is treated as a
     * Group before being resolved.
     */
    public static Addressee resolveAddresseeFromEvent(BasePoopEvent event) {
        UUID id = App.toUuid(event.id);
        return resolveAddressee(event instanceof EmptyMessage ? new Individual(id) : new Group(id));
    }

    /**
     * Lookup order: for individuals the current user, the official account and the bot account are
     * returned as their shared objects. Next comes the cache keyed by toJsonString, then t4 for
     * individuals or t5 for everything else. A row found in a table fills in the passed object,
     * which is then cached.
     */
    public static Addressee resolveAddressee(Addressee addressee) {
        if (addressee instanceof Individual) {
            // App.me is checked for null because loadMe reaches this method while App.me is still
            // unset.
            if (App.me != null && addressee.getId().equals(App.me.getId())) {
                return App.me;
            }
            if (App.officialAccount.getId().equals(addressee.getId())) {
                return App.officialAccount;
            }
            if (App.botAccount.getId().equals(addressee.getId())) {
                return App.botAccount;
            }
        }

        Addressee cachedAddressee = getCachedAddressee(addressee.toJsonString());

        boolean fromDb = false;
        if (cachedAddressee == null) {
            String table;
            String[] columns;
            boolean individual = addressee instanceof Individual;
            if (individual) {
                table = "t4";
                // Cursor indexes 0 to 3 are version b, name c, picture token d and public group id
                // e; index 4 is pi and index 5 is ef for individuals, or f and cdgi for groups.
                columns = new String[]{"b", "c", "d", "e", "pi", "ef"};
            } else {
                table = "t5";
                columns = new String[]{"b", "c", "d", "e", "f", "cdgi"};
            }
            Cursor cursor = readDatabase.query(table, columns, "a= ?",
                new String[]{addressee.getId().toString()}, null, null, null);
            if (cursor.moveToNext()) {
                addressee.setVersion(UUID.parse(cursor.getString(0)));
                addressee.setName(cursor.getString(1));
                addressee.setPictureToken(cursor.getString(2));
                if (cursor.getString(3) != null) {
                    addressee.setPublicGroupId(UUID.parse(cursor.getString(3)));
                }
                if (addressee instanceof Group) {
                    Group group = (Group) addressee;
                    // saveAddressee stores the match-made flag as 1 or 0, so any other value reads
                    // as false.
                    group.setMatchMade(cursor.getInt(4) == 1);
                    group.setCasualDiscoveredGameId(cursor.getString(5));
                } else if (individual) {
                    ((Individual) addressee).setPublicId(UUID.parseNullable(cursor.getString(4)));
                    ((Individual) addressee).getEffects().setFromString(cursor.getString(5));
                }
                fromDb = true;
            }
            cursor.close();
            // Only rows actually found are cached, so an id absent from the table is queried again
            // on every call.
            if (fromDb) {
                cacheAddressee(addressee);
            }
        } else {
            // The cached object replaces the argument; the caller's own object is not updated, so
            // callers must use the returned value.
            addressee = cachedAddressee;
        }

        // requestedProfile is set before posting, so repeated lookups of the same shared object
        // post at most one request. An id that is in neither the cache nor the table gets a new
        // uncached object each time, so each such call can post again.
        if (addressee.getName() == null && !addressee.getRequestedProfile()) {
            addressee.setRequestedProfile(true);
            final Addressee finalAddressee = addressee;
            // The network call runs later on the main thread, not inside this method, so the
            // returned addressee still has no name.
            App.mainHandler.post(() -> Network.sendAddresseeUpdate(finalAddressee));
        }

        return addressee;
    }

    /**
     * Always returns a non-null Individual; when nothing is stored it is the new object with only
     * its id set.
     */
    public static Individual loadIndividual(UUID uid) {
        Individual individual = new Individual(uid);
        return (Individual) resolveAddressee(individual);
    }

    /** loadIndividual under the name many callers use. */
    public static Individual getPlayer(UUID uid) {
        return loadIndividual(uid);
    }

    /**
     * Saves the current user: its id and auth token as the local identity loadMe reads back, and
     * its profile in t4.
     */
    public static void saveProfile() {
        // MeFactory.save runs before saveIndividualT4, so the identity that loadMe reads is stored
        // even if the t4 write later fails with a disk error that saveAddressee only logs.
        MeFactory.save(App.me.getId(), App.serverTime);
        saveIndividualT4(App.me);
    }

    /**
     * Returns null when neither the cache nor t8 has the individual, unlike resolveIndividual. On
     * a t8 hit it fills in the passed object, caches it and returns it.
     */
    public static Individual loadCachedIndividual(Individual individual) {
        Individual cached = (Individual) getCachedAddressee(individual.toJsonString());
        if (cached != null) {
            return cached;
        }
        Cursor cursor = readDatabase.query("t8", new String[]{"b", "c", "d", "ef"}, "a= ?",
            new String[]{individual.getId().toString()}, null, null, null);
        if (cursor.moveToNext()) {
            individual.setVersion(UUID.parse(cursor.getString(0)));
            individual.setName(cursor.getString(1));
            individual.setPictureToken(cursor.getString(2));
            individual.getEffects().setFromString(cursor.getString(3));
            cacheAddressee(individual);
            cursor.close();
            return individual;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Upserts with CONFLICT_REPLACE on primary key a. SQLite's REPLACE deletes the old row, so any
     * column not put here becomes NULL or its default: an individual saved with no public group id
     * loses its earlier e value. The cache is updated afterwards in every case.
     */
    public static void saveAddressee(Addressee addressee, String table) {
        ContentValues cv = new ContentValues();
        cv.put("a", addressee.getId().toString());
        cv.put("b", addressee.getVersion().toString());
        cv.put("c", addressee.getName());
        cv.put("d", addressee.getPictureToken());
        if (addressee.getPublicGroupId() != null) {
            cv.put("e", String.valueOf(addressee.getPublicGroupId()));
        }
        if (addressee instanceof Individual) {
            // Millisecond timestamp of this save; deleteOldPublicGroupData removes t4 members
            // whose ut is older than its cutoff.
            cv.put("ut", new Date().getTime());

            cv.put("ef", ((Individual) addressee).getEffects().toString());

            // pi is written only for t4 because t8 has no such column.
            if (table.equals("t4") && ((Individual) addressee).getPublicId() != null) {
                cv.put("pi", ((Individual) addressee).getPublicId().toString());
            }
        }
        // f and cdgi exist only on t5, added by addT5FColumn and addT5CdgiColumn.
        if (addressee instanceof Group) {
            cv.put("f", ((Group) addressee).isMatchMade() ? 1 : 0);
            cv.put("cdgi", ((Group) addressee).getCasualDiscoveredGameId());
        }

        try {
            writeDatabase.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteDiskIOException ioException) {
            // A disk IO error is logged and not rethrown, so the caller goes on as if the write
            // had succeeded.
            LogDispatcher.INSTANCE.logError(ioException, "SQLiteDiskIOException error");
        }
        // Cached even when the insert failed, so memory may hold data that is not on disk.
        cacheAddressee(addressee);
    }

    /**
     * Pages conversations by created time e, newest first, ten per page: only rows with e strictly
     * below from are read, so the next page passes the smallest e of the last one. For example,
     * from = Long.MAX_VALUE returns the ten newest. Discoverable groups and keys that resolve to
     * null are skipped, so a page can hold fewer than ten even when more rows exist.
     */
    public static LinkedHashMap<Addressee, MessageBucket> readConversations(long from) {

        Trace trace = PerfTracer.startTrace("LocalData.readConversations");

        Cursor cursor = readDatabase.query("t2", new String[]{"a", "c", "d", "e"},
            "e < ?", new String[]{Long.toString(from)}, null, null,
            "e DESC", Integer.toString(10));
        LinkedHashMap<Addressee, MessageBucket> conversationMap =
            new LinkedHashMap<>();
        while (cursor.moveToNext()) {

            Addressee conversationAddressee = null;

            try {
                String addresseeString = cursor.getString(0);
                // Column a holds the addressee JSON written by saveConversation; addresseeFromJson
                // turns it back into an Individual, Group, public group or private group.
                conversationAddressee = addresseeFromJson(addresseeString);

                if (conversationAddressee != null && Addressee.Companion.isDiscoverableGroup(conversationAddressee)) {
                    continue;
                }

                if (conversationAddressee == null) {
                    String message = "Got null addressee for key: " + addresseeString + " for user: " + App.me.getName();
                    LogDispatcher.INSTANCE.logWarning(message, "info");

                    continue;
                }

                MessageBucket conversation = new MessageBucket(conversationAddressee);

                // c holds the last message's local id; the schema default of -1 means there is
                // none, so no message is attached.
                int mid = cursor.getInt(1);
                if (mid >= 0) {
                    Message message = getMessageForConversation(mid, conversationAddressee);
                    conversation.setMessage(message);
                }

                conversation.setUnreadCount(cursor.getInt(2));

                conversation.setCreatedAt(cursor.getLong(3));

                // The LinkedHashMap keeps the query's newest-first order for callers that iterate
                // it.
                conversationMap.put(conversationAddressee, conversation);
            } catch (JSONException e) {
                String message = "Error while readConversations";
                LogDispatcher.INSTANCE.logError(e, message);
            }
        }

        cursor.close();
        trace.stop();
        return conversationMap;
    }

    /**
     * Update-then-insert keyed by the addressee JSON string in a, so the row is found again only
     * if toJson produces the same string. Discoverable groups are never stored.
     */
    public static void saveConversation(MessageBucket conversation) {
        Addressee addressee = conversation.getAddressee();

        if (Addressee.Companion.isDiscoverableGroup(conversation.getAddressee())) {
            return;
        }

        ContentValues values = new ContentValues();
        String addresseeJson = addressee.toJson().toString();
        Message lastMessage = conversation.getMessage();
        // c takes the last message's local id, or the bucket's last message timestamp when it
        // holds no message.
        values.put("c", lastMessage == null ? conversation.getLastMessageTimestamp() : lastMessage.getLocalId());
        values.put("d", conversation.getUnreadCount());
        values.put("e", conversation.getCreatedAt());
        if (writeDatabase.update("t2", values, "a=?", new String[]{addresseeJson}) == 0) {
            values.put("a", addresseeJson);
            writeDatabase.insert("t2", null, values);
        }
    }

    /**
     * The match is string equality on the addressee JSON, for t2's a and for t0's f. With
     * decommitting true, every stored message of that conversation is deleted as well.
     */
    public static void deleteConversation(Addressee addressee, boolean decommitting) {
        String addresseeJson = addressee.toJson().toString();
        writeDatabase.delete("t2", "a=?", new String[]{addresseeJson});
        if (decommitting) {
            writeDatabase.delete("t0", "f = ?", new String[]{addresseeJson});
        }
    }

    /**
     * Result of markReceived: the local id of the updated t0 row and the addressee resolved from
     * its f column.
     */
    public static class StatusUpdate {
        public long localId;
        public Addressee addressee;
    }

    /**
     * Reads the one t0 row whose local id a equals localId, or returns null. Parse failures are
     * logged and give null, and the finally block closes the cursor on every path.
     */
    public static Message getMessageForConversation(long localId, Addressee conversation) {
        Cursor cursor = null;
        try {
            cursor = readDatabase.query("t0", messageColumns,
                "a = ?", new String[]{Long.toString(localId)}, null, null, null);
            if (cursor.moveToNext()) {
                return LocalData.readMessage(cursor, conversation);
            } else {
                return null;
            }
        } catch (JSONException | OldMessageException e) {
            LogDispatcher.INSTANCE.logError(e, "getMessageForConversation " + localId + " " + conversation);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Two modes: with s >= 0, uid and s are matched against h (received time) and i (retry count)
     * of a row that is not TO_ME, for example uid 1700 and s 2 finds the row with h 1700 and i 2,
     * and its local id is used. With s < 0, uid already is the local id. The row is then marked
     * RECEIVED_BY_DEVICE and its addressee read from f; no matching row gives null.
     */
    public static StatusUpdate markReceived(long uid, int s) {
        StatusUpdate update = new StatusUpdate();

        if (s >= 0) {
            Cursor uidCursor = readDatabase.query("t0", new String[]{"a"},
                "h = ? AND i = ? AND e != ?", new String[]{
                    Long.toString(uid), Integer.toString(s),
                    Integer.toString(Message.Status.TO_ME.ordinal())
                }, null, null, null);

            if (!uidCursor.moveToNext()) {
                uidCursor.close();
                return null;
            }
            uid = uidCursor.getLong(0);
            uidCursor.close();
        }
        update.localId = uid;

        ContentValues cv = new ContentValues();
        cv.put("e", Message.Status.RECEIVED_BY_DEVICE.ordinal());
        writeDatabase.update("t0", cv, "a= ?", new String[]{Long.toString(uid)});
        Cursor addresseeCursor = readDatabase.query("t0", new String[]{"f"},
            "a = ?", new String[]{Long.toString(uid)}, null, null, null);

        try {
            if (!addresseeCursor.moveToNext()) {
                addresseeCursor.close();
                return null;
            }
            update.addressee = addresseeFromJson(addresseeCursor.getString(0));
            addresseeCursor.close();
        } catch (JSONException e) {
            String message = "JSONException Error while updating message status received: " + uid;
            AppLogger.INSTANCE.logError(message);
            AppLogger.INSTANCE.logThrowable(e);
            LogDispatcher.INSTANCE.logError(e, message);
        }

        addresseeCursor.close();
        return update;
    }

    /**
     * Checks the keys in the fixed order i, g, p, r and uses the first one present: i resolves an
     * Individual, g a Group, p a public group from PublicGroupDao, and r a private group looked up
     * in a Realm that is closed right after. No known key gives null; malformed JSON throws
     * JSONException.
     */
    public static Addressee addresseeFromJson(String data) throws JSONException {
        JSONObject addresseeJson = new JSONObject(data);

        if (addresseeJson.optString("i", null) != null) {
            String iValue = addresseeJson.optString("i", null);
            return resolveAddressee(new Individual(UUID.parse(iValue)));
        }
        if (addresseeJson.optString("g", null) != null) {
            String gValue = addresseeJson.optString("g", null);
            return resolveAddressee(new Group(UUID.parse(gValue)));
        }
        if (addresseeJson.optString("p", null) != null) {
            return PublicGroupDao.INSTANCE.findGroup(UUID.parse(addresseeJson.getString("p")));
        }
        if (addresseeJson.optString("r", null) != null) {
            String rId = addresseeJson.optString("r", null);
            Realm realm = RealmData.Companion.openRealm();
            PrivateGroup privateGroup = GroupManager.INSTANCE.findPrivateGroup(realm, rId);
            realm.close();
            return privateGroup;
        }
        return null;
    }

    /**
     * Builds one placeholder ChatTextMessage with empty text for each row in RECEIVED_BY_SERVER
     * status. Each carries only its addressee and the row's local id a, which is placed in the
     * receivedTime field. Rows whose addressee JSON fails to parse are logged and left out.
     */
    public static ArrayList<Message> readReceivedByServer() {
        Cursor cursor = readDatabase.query("t0", new String[]{"a", "f"}, "e = ?", new String[]{String.valueOf(Message.Status.RECEIVED_BY_SERVER.ordinal())}, null, null, null);
        ArrayList<Message> messages = new ArrayList<>();

        while (cursor.moveToNext()) {
            try {
                Addressee addressee = addresseeFromJson(cursor.getString(1));
                Message message = new ChatTextMessage(addressee, "");

                message.setReceivedTime(cursor.getInt(0));

                messages.add(message);
            } catch (JSONException e) {
                String readUnreceivedMessagesMsg = "Error while readUnreceivedMessages " + e;
                AppLogger.INSTANCE.logError(readUnreceivedMessagesMsg);
                AppLogger.INSTANCE.logThrowable(e);
                LogDispatcher.INSTANCE.logError(e, readUnreceivedMessagesMsg);
            }
        }

        cursor.close();
        return messages;
    }

    /**
     * Collects outgoing messages not yet confirmed: status ordinal below RECEIVED_BY_SERVER and
     * not public group text, in ascending local id, which is insertion order. Ordinals are written
     * into the SQL as numbers, so the constant order of Message.Status and Message.Type must stay
     * fixed.
     */
    public static ArrayList<Message> readUnreceivedMsgs() {
        Trace trace = PerfTracer.startTrace("LocalData.readUnreceivedMsgs");

        Cursor cursor = readDatabase.query("t0", new String[]{"a", "b", "c", "d", "f", "h", "i"},
            "e < " + Message.Status.RECEIVED_BY_SERVER.ordinal() +
                " AND b != " + Message.Type.PUBLIC_GROUP_TEXT_MESSAGE.ordinal(), null,
            null, null, "a");

        ArrayList<Message> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                Addressee addressee = addresseeFromJson(cursor.getString(4));
                // This projection is a, b, c, d, f, h, i, so indexes 0 to 3 match what
                // messageFromCursor reads for most types, while h and i are read here from indexes
                // 5 and 6.
                Message m = messageFromCursor(cursor, addressee);
                if (m != null) {
                    m.setReceivedTime(cursor.getLong(5));
                    m.setRetryCount(cursor.getInt(6));
                    results.add(m);
                }
            } catch (JSONException | OldMessageException e) {
                String readUnreceivedMessagesMsg = "Error while readUnreceivedMessages " + e;
                AppLogger.INSTANCE.logError(readUnreceivedMessagesMsg);
                AppLogger.INSTANCE.logThrowable(e);
                LogDispatcher.INSTANCE.logError(e, readUnreceivedMessagesMsg);
            }
        }
        cursor.close();
        trace.stop();
        return results;
    }

    /**
     * Builds the type filter from MessageBucket's supported types: one type gives "f= ? AND b =
     * 3", several give "f= ? AND (b = 0 OR b = 3)". The highest local id, the row inserted last,
     * is taken as the last message. An empty type list is reported and gives null.
     */
    public static Message readLastMessage(Addressee addressee) {
        StringBuilder selection = new StringBuilder();
        selection.append("f= ? AND ");

        int endIndex = MessageBucket.Companion.getSupportedTypes().length;
        if (endIndex == 0) {
            String error =
                "LAST_MESSAGE_TYPES is empty: Conversations on Home Screen will be always without last messages";
            ExceptionUtils.INSTANCE.reportError(error);
            return null;
        } else if (endIndex == 1) {
            selection.append("b");
            selection.append(" = ");
            selection.append(MessageBucket.Companion.getSupportedTypes()[0].ordinal());
        } else {
            selection.append("(");
            for (int i = 0; i < endIndex; i++) {
                if (i != 0) {
                    selection.append(" OR ");
                }
                selection.append("b");
                selection.append(" = ");
                selection.append(MessageBucket.Companion.getSupportedTypes()[i].ordinal());
            }
            selection.append(")");
        }

        String limit = Integer.toString(1);

        Cursor cursor = readDatabase.query("t0", messageColumns, selection.toString(),
            new String[]{addressee.toJson().toString()}, null, null,
            "a DESC", limit);
        Message message = null;
        if (cursor.moveToNext()) {
            try {
                message = readMessage(cursor, addressee);
            } catch (JSONException | OldMessageException e) {
                String failedReadMessagesMsg = "readMessages error: " + e.getMessage();
                LogDispatcher.INSTANCE.logError(e, failedReadMessagesMsg);
            }
        }
        cursor.close();
        return message;
    }

    /**
     * Pages by local id: older reads a < before in descending order and inserts each result at the
     * front, so the list still ends up ascending. For example, before = 100 reads 99 down to 68
     * and returns 68 up to 99. Rows that fail or map to null are skipped, so a page may be shorter
     * than 32.
     */
    public static ArrayList<Message> readMessages(Addressee addressee, boolean older, long before, boolean textOnly) {
        String selection = "f= ? AND a" + (older ? '<' : '>') + " ?";
        if (textOnly) {
            selection += " AND b = " + Message.Type.TEXT.ordinal();
        }
        String orderBy = older ? "a" + " DESC" : "a";
        Cursor cursor = readDatabase.query("t0", messageColumns, selection,
            new String[]{addressee.toJson().toString(), Long.toString(before)}, null, null,
            orderBy, Integer.toString(LIMIT_READ_MESSAGES));
        ArrayList<Message> result = new ArrayList<>();

        while (cursor.moveToNext()) {
            try {
                Message message = readMessage(cursor, addressee);
                if (message != null) {
                    if (older) {
                        result.add(0, message);
                    } else {
                        result.add(message);
                    }
                }
            } catch (JSONException | OldMessageException e) {
                String failedReadMessagesMsg = "readMessages error: " + e.getMessage();
                AppLogger.INSTANCE.logError(failedReadMessagesMsg);
                AppLogger.INSTANCE.logThrowable(e);
                LogDispatcher.INSTANCE.logError(e, failedReadMessagesMsg);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Pages by created time j within group id k, excluding TEXT rows, and reads one extra trailing
     * f column. A JSON or old-format error ends the whole page, since the catch is outside the
     * loop, and the messages read so far are returned.
     */
    public static ArrayList<Message> readPublicGroupMessages(PublicGroup publicGroup,
                                                             boolean older, long before) {
        String selection = "k= ?"
            + " AND j" + (older ? '<' : '>') + " ?"
            + " AND b != " + Message.Type.TEXT.ordinal();

        String orderBy = older ? "j" + " DESC" : "j";
        String[] columns = messageColumnsWithSender();
        Cursor cursor = readDatabase.query("t0", columns, selection,
            new String[]{publicGroup.getId().toString(), Long.toString(before)}, null, null,
            orderBy, Integer.toString(LIMIT_READ_PUBLIC_GROUP_MESSAGES));
        ArrayList<Message> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Message message = readMessage(cursor, publicGroup);
                if (message == null || (message.getType() != Message.Type.TEXT)) {

                    if (message != null) {
                        if (message instanceof GameMessage) {
                            // The trailing column is the f appended by messageColumnsWithSender;
                            // game messages are re-addressed to the addressee stored there instead
                            // of the group.
                            String senderUid = cursor.getString(columns.length - 1);
                            Addressee individualAddressee = addresseeFromJson(senderUid);
                            message.setAddressee(individualAddressee);
                        }
                        // Every returned message gets the group id as its uuid, matching what
                        // insertMessage sets after inserting.
                        message.setUuid(publicGroup.getId());
                        if (older) {
                            result.add(0, message);
                        } else {
                            result.add(message);
                        }
                    }

                }
            }
        } catch (JSONException | OldMessageException e) {
            String failedReadMessagesMsg = "readPublicGroupMessages error: " + e.getMessage();
            AppLogger.INSTANCE.logError(failedReadMessagesMsg);
            AppLogger.INSTANCE.logThrowable(e);
            LogDispatcher.INSTANCE.logError(e, failedReadMessagesMsg);
        }
        cursor.close();
        return result;
    }

    /**
     * Reads up to 640 game rows for group id k in created-time order, excluding TEXT and public
     * group text. The addressee is created lazily on the first row: a PrivateGroup when
     * GroupManager knows the id, a PublicGroup otherwise. Only GameMessage results are kept.
     */
    public static ArrayList<GameMessage> readGroupGameMessages(UUID groupId) {
        boolean isPrivateGroup = GroupManager.INSTANCE.hasPrivateGroup(groupId, null);
        String selection = "k= ? AND b != " + Message.Type.PUBLIC_GROUP_TEXT_MESSAGE.ordinal() + " AND " +
            "b" + " != " + Message.Type.TEXT.ordinal();
        Cursor cursor = readDatabase.query("t0", messageColumns, selection,
            new String[]{groupId.toString()}, null, null,
            "j", Integer.toString(640));
        ArrayList<GameMessage> result = new ArrayList<>();
        Addressee groupAddressee = null;
        try {
            while (cursor.moveToNext()) {
                if (groupAddressee == null) {
                    if (isPrivateGroup) {
                        groupAddressee = new PrivateGroup(groupId);
                    } else {
                        groupAddressee = new PublicGroup(groupId);
                    }
                }
                Message message = readMessage(cursor, groupAddressee);
                if (message instanceof GameMessage) {
                    result.add((GameMessage) message);
                }
            }
        } catch (JSONException | OldMessageException e) {
            String failedReadMessagesMsg = "readGroupGameMessages error: " + e.getMessage();
            AppLogger.INSTANCE.logError(failedReadMessagesMsg);
            AppLogger.INSTANCE.logThrowable(e);
            LogDispatcher.INSTANCE.logError(e, failedReadMessagesMsg);
            cursor.close();
        }
        cursor.close();
        return result;
    }

    /**
     * Unlike readGroupGameMessages, this matches on the addressee JSON in f, so rows are found
     * only when group.toJson() produces the exact stored string.
     */
    public static ArrayList<GameMessage> readPrivateGroupGameMessages(Group group) {
        String selection = "f= ? AND b != " + Message.Type.TEXT.ordinal();
        String[] columns = messageColumns;
        String[] selectionArgs = {group.toJson().toString()};
        String orderBy = "j";
        String limit = Integer.toString(640);
        Cursor cursor = readDatabase.query("t0", columns, selection, selectionArgs, null, null, orderBy, limit);

        ArrayList<GameMessage> result = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                Message message = readMessage(cursor, group);

                if (message instanceof GameMessage) {
                    result.add((GameMessage) message);
                }
            }
        } catch (JSONException | OldMessageException e) {
            String failedReadMessagesMsg = "readPrivateGroupGameMessages error: " + e.getMessage();
            AppLogger.INSTANCE.logError(failedReadMessagesMsg);
            AppLogger.INSTANCE.logThrowable(e);
            LogDispatcher.INSTANCE.logError(e, failedReadMessagesMsg);
        }

        cursor.close();
        return result;
    }

    /**
     * Same paging and sender handling as readPublicGroupMessages, but PRIVATE_GROUP_INVITATION
     * rows are also excluded from the query.
     */
    public static ArrayList<Message> readPrivateGroupMessages(PrivateGroup privateGroup,
                                                            boolean older, long before) {

        String selection = "k= ?"
            + " AND j" + (older ? '<' : '>') + " ?"
            + " AND b != " + Message.Type.TEXT.ordinal()
            + " AND b != " + Message.Type
            .PRIVATE_GROUP_INVITATION.ordinal();

        String orderBy = older ? "j" + " DESC" : "j";
        String[] columns = messageColumnsWithSender();
        Cursor cursor = readDatabase.query("t0", columns, selection,
            new String[]{privateGroup.getId().toString(), Long.toString(before)}, null, null,
            orderBy, Integer.toString(LIMIT_READ_PUBLIC_GROUP_MESSAGES));
        ArrayList<Message> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Message message = readMessage(cursor, privateGroup);
                if (message == null || (message.getType() != Message.Type.TEXT)) {

                    if (message != null) {
                        if (message instanceof GameMessage) {
                            String senderUid = cursor.getString(columns.length - 1);
                            Addressee individualAddressee = addresseeFromJson(senderUid);

                            message.setAddressee(individualAddressee);
                        }
                        message.setUuid(privateGroup.getId());
                        if (older) {
                            result.add(0, message);
                        } else {
                            result.add(message);
                        }
                    }

                }
            }
        } catch (JSONException | OldMessageException e) {
            String failedReadMessagesMsg = "readPublicGroupMessages error: " + e.getMessage();
            AppLogger.INSTANCE.logError(failedReadMessagesMsg);
            AppLogger.INSTANCE.logThrowable(e);
            LogDispatcher.INSTANCE.logError(e, failedReadMessagesMsg);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns messageColumns plus one more f, so 11 + 1 = 12 entries with the addressee JSON at
     * index 11, after all the indexes that readMessage relies on.
     */
    public static String[] messageColumnsWithSender() {
        String[] columns = new String[LocalData.messageColumns.length + 1];
        System.arraycopy(LocalData.messageColumns, 0, columns, 0, LocalData.messageColumns.length);
        columns[columns.length - 1] = "f";
        return columns;
    }

    /**
     * The caller passes a raw where clause for t0 with ? placeholders; the result is true when no
     * row matches, including when t0 is empty.
     */
    public static boolean hasNoRows(String statusCheck, String[] placeholders) {
        Cursor cursor = LocalData.readDatabase.query("t0", new String[]{"a"}, statusCheck, placeholders, null, null, null);
        boolean result = (cursor.getCount() == 0);
        cursor.close();
        return result;
    }

    /**
     * Searches only t4 and returns the first match, or null when no individual with that public id
     * is stored.
     */
    public static UUID findIndividualIdByPublicId(UUID publicId) {
        Cursor cursor = readDatabase.query("t4", new String[]{"a"}, "pi= ?",
            new String[]{publicId.toString()}, null, null, null);
        UUID id = null;
        if (cursor.moveToNext()) {
            id = UUID.parse(cursor.getString(0));
        }
        cursor.close();
        return id;
    }

    /**
     * Checks whether the message with the given local id has the given values in columns d and g.
     */
    public static boolean matchesMessage(int serverUid, String sessionId, String msgType) {
        boolean result = false;

        // At most one row is read; when no row has that local id, the result stays false.
        Cursor msgCursor = readDatabase.query("t0", new String[]{"d", "g"}, "a = ?",
            new String[]{String.valueOf(serverUid)}, null, null, null, "1");

        if (msgCursor.moveToNext()) {

            String localSessionId = msgCursor.getString(0);
            String localType = msgCursor.getString(1);

            result = localSessionId.equals(sessionId) && msgType.equals(localType);

        }

        msgCursor.close();

        return result;
    }

    /**
     * The cursor must follow the messageColumns order, with optional extra trailing columns.
     * Reading can delete: an incoming group message with no sender in g is removed from t0 and
     * null is returned. On success the status, sender and the created, received and retry values
     * are copied from the row.
     */
    public static Message readMessage(Cursor cursor, Addressee addressee) throws JSONException, OldMessageException {
        Message message = messageFromCursor(cursor, addressee);
        if (message == null) {
            return null;
        }
        // The status is stored as its ordinal, so Message.Status constants must not be reordered.
        message.setStatus(Message.Status.values()[cursor.getInt(4)]);
        if (message.getStatus() == Message.Status.TO_ME) {
            // Only incoming group messages carry a sender in g; subclasses of ClientSystemMessage
            // are left without one.
            if (addressee instanceof Group || addressee instanceof PublicGroup || addressee instanceof PrivateGroup) {
                String senderId = cursor.getString(5);
                if (!(message instanceof ClientSystemMessage)) {
                    if (senderId == null) {
                        String newMessageCompleteError = "newMessageComplete: " +
                            "sender_uid_str is null for message: " + message;
                        AppLogger.INSTANCE.logError(newMessageCompleteError);

                        // If sender == null, the message is deleted and skipped
                        deleteMessage(cursor.getLong(0));
                        LogDispatcher.INSTANCE.logWarning(newMessageCompleteError, "error");
                        return null;
                    }
                    // Public and private groups resolve senders from the cache and t8 only,
                    // without profile requests; other groups go through loadIndividual, which
                    // reads t4 and can post a profile request.
                    if ((addressee instanceof PrivateGroup) || ((addressee instanceof PublicGroup))) {
                        message.setIndividual(resolveIndividual(new Individual(UUID.parse(senderId))));
                    } else {
                        message.setIndividual(loadIndividual(UUID.parse(senderId)));
                    }
                }
            }
        }
        // Indexes 6, 8 and 9 are j, h and i in messageColumns.
        message.setCreatedTime(cursor.getLong(6));
        message.setReceivedTime(cursor.getLong(8));
        message.setRetryCount(cursor.getInt(9));
        return message;
    }

    /**
     * Removes the in-memory sessions referenced by the messages of this group.
     */
    public static void clearGroupSessions(Group privateGroup) {
        String[] columns = {"c"};
        Cursor cursor = readDatabase.query(
            "t0", columns, "c IS NOT NULL AND f = ?",
            new String[]{privateGroup.toJson().toString()}, null, null, null);

        List<String> sessionIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            sessionIds.add(cursor.getString(0));
        }
        cursor.close();

        if (sessionIds.size() == 0) {
            return;
        }

        for (String sessionId : sessionIds) {
            // Each removal is posted to the main handler, so App.sessions changes only there and
            // only after this method has returned.
            App.mainHandler.post(() -> App.sessions.remove(UUID.parse(sessionId)));
        }
    }

    /**
     * Upserts the t1 row keyed by session id: b holds the bytes from writeObjectData, c the last
     * change time or NULL when it is not positive, and d is 1 only when this user created the
     * game. Because REPLACE rewrites the whole row, a session with meCreatedGame false gets a NULL
     * d, which reads back as 0 and so as false.
     */
    public static void writePSession(App.PSession session) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("a", session.sessionId.toString());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            session.writeObjectData(new ObjectOutputStream(stream));
            cv.put("b", stream.toByteArray());
            if (session.last_change > 0)
                cv.put("c", session.last_change);
            else
                cv.putNull("c");
            if (session.meCreatedGame)
                cv.put("d", 1);
            writeDatabase.insertWithOnConflict("t1", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (IOException ioe) {
            // The stream writes only to memory, so an IOException is treated as impossible and
            // rethrown as an AssertionError.
            throw new AssertionError(ioe);
        }
    }

    /**
     * Fills in display names from the cache and t8 through resolveIndividual; a name can stay null
     * when the individual is in neither. Types other than role change and join are reported and
     * returned unchanged.
     */
    public static ClientSystemMessage prepareClientMessages(ClientSystemMessage message) {
        if (message instanceof PrivateGroupRoleChangeMessage) {
            PrivateGroupRoleChangeMessage roleChangeMessage = (PrivateGroupRoleChangeMessage) message;
            Addressee agentIndividual = resolveIndividual(new Individual(roleChangeMessage.getAgentId()));
            Addressee affectedIndividual = resolveIndividual(new Individual(roleChangeMessage.getAffectedId()));
            roleChangeMessage.setAgentName(agentIndividual.getName());
            roleChangeMessage.setAffectedName(affectedIndividual.getName());
            return roleChangeMessage;
        }
        if (message instanceof PrivateGroupJoinMessage) {
            PrivateGroupJoinMessage privateGroupJoinMessage = (PrivateGroupJoinMessage) message;
            if (privateGroupJoinMessage.getAgentId() != null) {
                privateGroupJoinMessage.setPayload(
                    resolveIndividual(new Individual(privateGroupJoinMessage.getAgentId())).getName());
            }
            privateGroupJoinMessage.setDescription(
                resolveIndividual(new Individual(privateGroupJoinMessage.getAffectedId())).getName());
            return privateGroupJoinMessage;
        }
        ExceptionUtils.INSTANCE.reportError(String.valueOf(message.getClass()) + " unsupported by prepareClientMessages()");
        return message;
    }

    /**
     * Switches on the type ordinal in column 1 and reads c (2), d (3) and, for private group
     * invitations, k (7). Returns null for social-network and XP updates, for group text whose
     * addressee has the wrong type, and for unhandled types. OldMessageException marks rows in a
     * form that is no longer accepted; JSONException from bad payloads goes to the caller.
     */
    public static Message messageFromCursor(Cursor cursor, Addressee addressee) throws JSONException, OldMessageException {

        Message message;
        switch (Message.Type.values()[cursor.getInt(1)]) {
            case TEXT: {
                message = new ChatTextMessage(addressee, cursor.getString(3));
                break;
            }
            case MOVE: {
                message = new MoveMessage(addressee, UUID.parse(cursor.getString(2)), new JSONObject(cursor.getString(3)));
                break;
            }
            case PSESSION_INVITATION: {
                message = new PSessionInvitationMessage(addressee, UUID.parse(cursor.getString(2)));
                break;
            }
            case PSESSION_INVITATION_RESPONSE: {
                // Bad JSON in an invitation response is turned into OldMessageException, so
                // callers treat the row as old-format instead of as a parse failure.
                try {
                    message = new AcceptanceMessage(addressee, UUID.parse(cursor.getString(2)),
                        new JSONObject(cursor.getString(3)));
                } catch (JSONException e) {
                    throw new OldMessageException();
                }
                break;
            }
            case GROUP_INVITATION: {
                // A group invitation stored under an individual's conversation is treated as
                // old-format.
                if (!(addressee instanceof Group)) {
                    throw new OldMessageException();
                }
                message = new GroupInvitationMessage(addressee, loadIndividual(UUID.parse(cursor.getString(3))));
                break;
            }
            case GROUP_INVITATION_RESPONSE: {
                message = new GroupInvitationResponseMessage(addressee);
                break;
            }
            case FRIEND_INVITATION: {
                message = new FriendInvitationMessage(addressee);
                break;
            }
            case FRIEND_INVITATION_RESPONSE: {
                // Only the exact payload "true" means accepted; any other value, null included,
                // gives false.
                message = new FriendInviteResponse(addressee, "true".equals(cursor.getString(3)));
                break;
            }
            case MATCH_MADE: {
                message = new MatchMadeMessage(addressee, UUID.parse(cursor.getString(2)));
                break;
            }
            case USER_PROFILE_UPDATE: {
                String data = cursor.getString(3);
                if (data == null) {
                    // A null payload becomes an empty string before the message is built.
                    data = "";
                }
                message = new ProfileUpdateMessage(addressee, data);
                break;
            }
            // Group Stuff
            case GROUP_MEMBER_TYPE_CHANGE: {
                String role = cursor.getString(3);
                Group.Details.MemberType memberType = null;
                // The role is a MemberType ordinal stored as text: "1" gives values()[1]; a null
                // role gives a null member type.
                if (role != null) {
                    memberType = Group.Details.MemberType.values()[Integer.parseInt(role)];
                }
                message = new GroupMemberTypeChangeMessage(addressee, memberType);
                break;
            }
            case GROUP_PROFILE_UPDATE: {
                String data = cursor.getString(3);
                message = new GroupProfileUpdateMessage(addressee, data);
                break;
            }
            case STATS_UPDATE: {
                message = new StatsUpdateMessage(addressee, UUID.parse(cursor.getString(2)));
                break;
            }
            case MATCH_FAILED: {
                message = new MatchFailedMessage(addressee, cursor.getString(3));
                break;
            }
            case SOCIAL_NETWORK_CONNECTION_UPDATE: {
                return null;
            }
            case PUBLIC_GROUP_TEXT_MESSAGE: {
                if (addressee instanceof PublicGroup) {
                    message = new PublicGroupTextMessage((PublicGroup) addressee, cursor.getString(3));
                } else {
                    String newMessageErrorMsg = "newMessage - PUBLIC_GROUP_TEXT_MESSAGE - addressee " +
                        "not a PublicGroup: " + (addressee != null ? addressee.toString() : "null");
                    AppLogger.INSTANCE.logError(newMessageErrorMsg);
                    LogDispatcher.INSTANCE.logWarning(newMessageErrorMsg, "error");
                    return null;
                }
                break;
            }
            case PRIVATE_GROUP_TEXT_MESSAGE: {
                if (addressee instanceof PrivateGroup) {
                    message = new PrivateGroupTextMessage((PrivateGroup) addressee, cursor.getString(3));
                } else {
                    String newMessageErrorMsg = "newMessage - PRIVATE_GROUP_TEXT_MESSAGE - addressee " +
                        "not a PrivateGroup: " + (addressee != null ? addressee.toString() : "null");
                    AppLogger.INSTANCE.logError(newMessageErrorMsg);
                    LogDispatcher.INSTANCE.logWarning(newMessageErrorMsg, "error");
                    return null;
                }
                break;
            }
            // Just XP Update
            case XP_UPDATE: {
                return null;
            }
            case RICH_CONTENT: {
                message = new RichContentMessage(addressee,
                    new JSONObject(cursor.getString(3)));
                break;
            }
            case IN_APP_NOTIFICATION: {
                message = new IANMessage(addressee, cursor.getString(3));
                break;
            }
            case PRIVATE_GROUP_ROLE_CHANGE: {
                String payload = cursor.getString(3);
                JSONObject payloadJson = new JSONObject(payload);
                PrivateGroupRoleChangeMessage roleChangeMessage =
                    PrivateGroupRoleChangeMessage.Companion.fromJson(payloadJson, (PrivateGroup) addressee);
                UUID affectedId = roleChangeMessage.getAffectedId();
                UUID agentId = roleChangeMessage.getAgentId();

                Addressee affectedIndividual = resolveIndividual(new Individual(affectedId));
                Addressee agentIndividual= resolveIndividual(new Individual(agentId));

                roleChangeMessage.setAffectedName(affectedIndividual.getName());
                roleChangeMessage.setAgentName(agentIndividual.getName());

                message = roleChangeMessage;
                break;
            }
            case PRIVATE_GROUP_JOIN: {
                String payload = cursor.getString(3);
                PrivateGroupJoinMessage privateGroupJoinMessage =
                    PrivateGroupJoinMessage.Companion.create(payload, (PrivateGroup) addressee);

                UUID affectedId = privateGroupJoinMessage.getAffectedId();
                Addressee individual = resolveIndividual(new Individual(affectedId));

                privateGroupJoinMessage.setDescription(individual.getName());

                UUID agentId = privateGroupJoinMessage.getAgentId();
                if (agentId != null) {
                    Addressee agentIndividual = resolveIndividual(new Individual(agentId));
                    privateGroupJoinMessage.setPayload(agentIndividual.getName());
                }
                message = privateGroupJoinMessage;
                break;
            }
            case PRIVATE_GROUP_INVITATION: {
                // Reads k from index 7, so the cursor must use messageColumns order, where k sits
                // at that position.
                UUID privateGroupUuid = UUID.parse(cursor.getString(7));

                PrivateGroup privateGroup = new PrivateGroup(privateGroupUuid);
                message = new PrivateGroupInviteMessage(addressee, privateGroup);
                break;
            }
            case ACQUIRED_ITEM: {
                JSONObject itemJson = new JSONObject(cursor.getString(3));
                message = new GiftMessage(addressee, itemJson);
                break;
            }
            default: {

                String newMessageInvalidTypeMsg = "newMessage: Invalid Msg Type: " +
                    Message.Type.values()[cursor.getInt(1)];

                LogDispatcher.INSTANCE.logWarning(newMessageInvalidTypeMsg, "error");
                return null;
            }
        }
        // Reached only when a message was built; every null return above skips it.
        message.setLocalId(cursor.getLong(0));
        return message;
    }

    public static void deleteMessagesByUuid(UUID messagesUuid) {
        // c holds the game session id written by insertMessage, so this removes every message tied
        // to that session.
        writeDatabase.delete("t0", "c = ?", new String[]{messagesUuid.toString()});
    }

    public static void deleteMessagesOfType(Addressee addressee, Message.Type type) {
        // Matches on the exact addressee JSON string and the type ordinal.
        writeDatabase.delete("t0", "f = ? AND b = ?", new String[]{addressee.toJson().toString(), String.valueOf(type.ordinal())});
    }

    /**
     * Delete messages (except stats updates) and users of a public group that are older
     * than provided cutoff time
     */
    public static void deleteOldPublicGroupData(UUID groupId, long cutoffTime) {
        String uuid = groupId.toString();
        // j is the created time written by insertMessage. Members are t4 rows whose public group
        // id e matches and whose save time ut is older than the cutoff; rows with no ut are kept.
        // MessageDAO then drops its own entries for the same group and cutoff.
        int deletedMessageCount = writeDatabase.delete("t0", "k = ? AND "
            + "b != " + Message.Type.STATS_UPDATE.ordinal() + " AND "
            + "j < ?", new String[]{uuid, Long.toString(cutoffTime)});

        int deleteMemberCount = writeDatabase.delete("t4", "e = ? AND "
                + "ut IS NOT NULL AND "
                + "ut < ?",
            new String[]{uuid, Long.toString(cutoffTime)});

        AppLogger.INSTANCE.logDebug("Delete " + deletedMessageCount + " messages in publicGroup: " + groupId + ". CutoffTime: " + new Date(cutoffTime));
        AppLogger.INSTANCE.logDebug("Delete " + deleteMemberCount + " users in publicGroup: " + groupId + ". CutoffTime: " + new Date(cutoffTime));

        MessageDAO.INSTANCE.deleteOlderThan(writeDatabase, groupId, cutoffTime);
    }

    /**
     * Removes the t1 row only; messages whose c holds this session id stay in t0.
     */
    public static void deletePSession(UUID sessionId) {
        writeDatabase.delete("t1", "a = ?", new String[]{sessionId.toString()});
    }

    public static void deletePrivateGroupInvitations(UUID privateGroupID) {
        String[] arguments = {String.valueOf(Message.Type.PRIVATE_GROUP_INVITATION.ordinal()), privateGroupID.toString()};
        // k is the group id that insertMessage writes from the message uuid or the addressee's
        // public group id.
        writeDatabase.delete("t0",
            "b = ? AND k = ?", arguments);
    }

    /**
     * Removes only the t0 row; the lookup entry that insertMessage added through MessageDAO is not
     * touched here.
     */
    public static void deleteMessage(long uid) {
        writeDatabase.delete("t0", "a = ?", new String[]{Long.toString(uid)});
    }

    /**
     * Keeps at most one t0 row per game session: an existing row with the same session id in c is
     * deleted, and its local id is recorded as lastUpdated, for example 42, while the new row gets
     * a fresh autoincrement id such as 57. lastUpdated stays -1 when nothing was replaced. The
     * MessageDAO lookup is written last, after the local id is known.
     */
    public static void insertMessage(Message message) {
        message.setLastUpdated(-1L);

        String uuid = null;
        String groupId = null;

        if (message instanceof GameMessage) {
            uuid = ((GameMessage) message).getSessionId().toString();
            Cursor c = readDatabase.query("t0", new String[]{"a", "e", "k"}, "c = ?",
                new String[]{uuid}, null, null, null);

            // Only the first matching row is replaced; its k is carried over when the new message
            // has no group id of its own.
            if (c.moveToNext()) {
                groupId = c.getString(2);
                long uid = c.getLong(0);
                message.setLastUpdated(uid);
                deleteMessage(uid);
            }

            c.close();

        }
        ContentValues cv = new ContentValues();
        cv.put("c", uuid);
        cv.put("b", message.getType().ordinal());
        cv.put("d", message.getPreviewText());
        cv.put("f", message.getAddressee().toJson().toString());

        if (message.getIndividual() != null)
            cv.put("g", message.getIndividual().getId().toString());
        cv.put("e", message.getStatus().ordinal());
        cv.put("h", message.getReceivedTime());
        cv.put("i", message.getRetryCount());
        cv.put("j", message.getCreatedTime());
        // k is chosen in order: the message's own uuid, then the addressee's public group id, then
        // the k of the replaced row. The message's uuid is set to the same value after the insert.
        UUID privateGroupUuid;
        if (message.getUuid() != null){
            privateGroupUuid = message.getUuid();
        } else {
            privateGroupUuid = message.getAddressee().getPublicGroupId();
        }
        if (privateGroupUuid != null) {
            cv.put("k", privateGroupUuid.toString());
        } else if (null != groupId) {
            cv.put("k", groupId);
        }
        // SQLiteDatabase.insert returns -1 on failure, which then becomes the message's local id.
        message.setLocalId(writeDatabase.insert("t0", null, cv));

        if (privateGroupUuid != null) {
            message.setUuid(privateGroupUuid);
        } else if (null != groupId) {
            message.setUuid(UUID.parse(groupId));
        }

        MessageDAO.INSTANCE.insertLookup(writeDatabase, message);
    }

    /**
     * When no session is passed, it is read from t1; when none is found, nothing is applied or
     * written and null is returned. Otherwise the move is applied and the whole session is
     * rewritten.
     */
    public static App.PSession updateSessionWithMove(App.PSession session, UUID sessionId, MoveUpdatePacket m) {

        if (session == null) {
            session = LocalData.readPSession(sessionId);
        }

        if (session != null) {
            session.applyMoveUpdate(m);

            writePSession(session);
        }

        return session;
    }

    /**
     * Same load, apply and write sequence as updateSessionWithMove, applying the game-over entries
     * instead.
     */
    public static App.PSession updateSessionWithGameOver(App.PSession session, UUID sessionId, EntryListMessage m) {

        if (session == null) {
            session = LocalData.readPSession(sessionId);
        }

        if (session != null) {
            session.applyGameOver(m);

            writePSession(session);
        }

        return session;
    }

    /**
     * Attaches the first t0 message whose c equals the session id, resolving its addressee from
     * the trailing f column, and links the message back to the session. ClassCastException is
     * caught with the parse errors, so a type mismatch inside messageFromCursor only leaves the
     * session without a message.
     */
    public static void setPSessionMessage(App.PSession session) {

        String[] columns = messageColumnsWithSender();

        Cursor cursor = readDatabase.query("t0", columns, "c = ?",
            new String[]{session.sessionId.toString()}, null, null, null);

        if (cursor.moveToNext()) {
            try {
                String senderUid = cursor.getString(columns.length - 1);
                Addressee addressee = addresseeFromJson(senderUid);
                Message message = readMessage(cursor, addressee);
                if (message instanceof GameMessage) {
                    session.message = (GameMessage) message;
                    session.message.setSession(session);
                }
            } catch (ClassCastException | OldMessageException | JSONException e) {
                String failedReadMessagesMsg = "setPSessionMessage error: " + e.getMessage();
                AppLogger.INSTANCE.logError(failedReadMessagesMsg);
                AppLogger.INSTANCE.logThrowable(e);
                LogDispatcher.INSTANCE.logError(e, failedReadMessagesMsg);
            }
        }

        cursor.close();
    }

    /**
     * Deserializes blob b together with last change c and the creator flag d; an unknown class, an
     * unknown game type or an IO failure is logged and gives null.
     */
    public static App.PSession readPSession(UUID uuid) {
        String[] columns = new String[]{"b", "c", "d"};
        Cursor cursor = readDatabase.query("t1", columns, "a= ?",
            new String[]{uuid.toString()}, null, null, null);

        App.PSession session = null;
        if (cursor.moveToNext()) {
            try {
                boolean meCreatedGame = cursor.getInt(cursor.getColumnIndex("d")) == 1;
                session = App.PSession.readSession(uuid,
                    cursor.getLong(1), new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0))),
                    meCreatedGame);
                cursor.close();

            } catch (InvalidClassException e) {
                AppLogger.INSTANCE.logThrowable(e);
                LogDispatcher.INSTANCE.logError(e, "readPSession InvalidClassException");

            } catch (App.PSession.UnknownGameTypeException e) {
                AppLogger.INSTANCE.logThrowable(e);
                LogDispatcher.INSTANCE.logError(e, "readPSession UnknownGameTypeException");
            } catch (IOException e) {
                AppLogger.INSTANCE.logThrowable(e);
                LogDispatcher.INSTANCE.logError(e, "readPSession IOException");
            }
        }
        cursor.close();
        return session;
    }

    /**
     * Loads sessions whose last change c is within TTL_PSESSION of now, oldest first. For example,
     * at 1,000,000,000,000 ms the cutoff is 1,000,000,000,000 - 432,000,000 = 999,568,000,000.
     * Blocked sessions are skipped, and each loaded session gets its message through
     * setPSessionMessage.
     */
    public static ArrayList<App.PSession> readActivePSessions(ArrayList<UUID> sessionsToClose) {
        long yesterday = System.currentTimeMillis() - TTL_PSESSION;
        Cursor cursor = readDatabase.query("t1",
            new String[]{"a", "c", "b", "d"}, "c IS NOT NULL AND " +
                "c" + " > ?",
            new String[]{Long.toString(yesterday)}, null, null, "c");
        ArrayList<App.PSession> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            UUID sessionId = null;
            try {
                sessionId = UUID.parse(cursor.getString(0));
                if (BlockedTableManager.INSTANCE.isNotBlocked(sessionId)) {
                    boolean meCreatedGame = cursor.getInt(cursor.getColumnIndex("d")) == 1;

                    App.PSession session = App.PSession.readSession(sessionId,
                        cursor.getLong(1),
                        new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(2))),
                        meCreatedGame);

                    setPSessionMessage(session);
                    results.add(session);
                }
            } catch (InvalidClassException e) {
                // Only an incompatible serialized class puts the id into the caller's
                // sessionsToClose list; other failures are just logged.
                sessionsToClose.add(sessionId);

                String sessionInvalidClassMsg = "readActivePSessions InvalidClassException";
                LogDispatcher.INSTANCE.logError(e, sessionInvalidClassMsg);

            } catch (App.PSession.UnknownGameTypeException e) {
                String sessionUnknownGameTypeMsg = "readActivePSessions UnknownGameTypeException";
                LogDispatcher.INSTANCE.logError(e, sessionUnknownGameTypeMsg);
            } catch (IOException e) {
                String sessionIOExceptionMsg = "readActivePSessions IOException";
                LogDispatcher.INSTANCE.logError(e, sessionIOExceptionMsg);

            }
        }
        cursor.close();
        return results;
    }

    /**
     * Returns one "label: count" line per table, in this fixed order, using countRows on each.
     */
    public static List<String> getDebugStats() {
        List<String> stats = new ArrayList<>();
        stats.add("Messages: " + LocalData.countRows("t0"));
        stats.add("Psessions: " + LocalData.countRows("t1"));
        stats.add("Conversations: " + LocalData.countRows("t2"));
        stats.add("Games: " + LocalData.countRows("t3"));
        stats.add("Users: " + LocalData.countRows("t4"));
        stats.add("Public users: " + LocalData.countRows("t8"));
        stats.add("Groups: " + LocalData.countRows("t5"));
        stats.add("Psession settings: " + LocalData.countRows("psessionsettings"));
        stats.add("Pools: " + LocalData.countRows("t9"));
        stats.add("Supplemental Profiles: " + LocalData.countRows("supplprofile"));
        stats.add("Catalog: " + LocalData.countRows("sku"));
        stats.add("Game types: " + LocalData.countRows("gameType"));
        return stats;
    }

    /**
     * Builds the path only; neither the "g" folder nor the named entry is created.
     */
    public static File getGameDirectory(String name) {
        File folder = new File(filesDir, GROUP_FOLDER);
        return new File(folder, name);
    }

    /**
     * Overwrites file "i" in the layout that initialize reads: rootId, the number of favourites,
     * then each addressee's key. IO errors are logged, and the file may then be left partly
     * written.
     */
    public static void saveIndividuals() {
        ObjectOutputStream ois = null;
        try {
            LinkedHashSet<Addressee> individuals = App.favoriteAddressees;

            File appStats = new File(filesDir, "i");
            ois = new ObjectOutputStream(new FileOutputStream(appStats));
            ois.writeObject(App.rootId);
            ois.writeInt(individuals.size());
            for (Addressee addressee : individuals) {
                ois.writeObject(addressee.getKey());
            }

        } catch (IOException e) {
            AppLogger.INSTANCE.logThrowable(e);
        } finally {
            StreamCloser.INSTANCE.closeQuietly(ois);
        }
    }

    /**
     * Opens database file "d" at schema version 38. onCreate builds the base tables and then calls
     * every step helper in the same order as onUpgrade, so fresh installs and upgraded ones get
     * the same schema. A new step needs a new version, a call in both methods and its own version
     * check.
     */
    public static class DatabaseHelper 
        extends SQLiteOpenHelper {

        public DatabaseHelper() {
            super(App.context, "d", null, 38);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Base t0 schema; k is added later by createGroupTables, so the onCreate order must
            // keep t0 ahead of that step.
            db.execSQL("CREATE TABLE t0 (a INTEGER PRIMARY KEY AUTOINCREMENT, b INTEGER, c TEXT, "
                    + "d TEXT, f TEXT NOT NULL, g TEXT, e INTEGER, h INTEGER, i INTEGER, j INTEGER)");
            db.execSQL("CREATE INDEX i0 ON t0 (f)");
            db.execSQL("CREATE INDEX i1 ON t0 (c)");
            db.execSQL("CREATE INDEX i2 ON t0 (e)");
            db.execSQL("CREATE INDEX i3 ON t0 (h, i, e)");
            db.execSQL("CREATE TABLE t1 (a TEXT PRIMARY KEY, c INTEGER, b BLOB NOT NULL)");
            // c defaults to -1 for no last message and d, the unread count, to 0.
            db.execSQL("CREATE TABLE t2 (a TEXT PRIMARY KEY, c INTEGER DEFAULT -1, d INTEGER DEFAULT 0, e INTEGER)");
            db.execSQL("CREATE INDEX i4 ON t2 (e)");
            db.execSQL("CREATE TABLE t3 (a TEXT PRIMARY KEY, b TEXT)");
            createLegacyTables(db);
            upgradeStep2(db);
            createGroupTables(db);
            upgradeStep4(db);
            createMessageTable(db);
            addT4Columns(db);
            migrateGroupSortColumn(db);
            upgradeStep19(db);
            upgradeStep20(db);
            upgradeStep21(db);
            addT5FColumn(db);
            createT8Table(db);
            addT4PiColumn(db);
            addEfColumns(db);
            createPsessionSettingsTable(db);
            createFavoritesTable(db);
            addT1DColumn(db);
            dropT6(db);
            dropT7(db);
            upgradeStep31(db);
            createPoolTable(db);
            moveT8ToPsessionSettings(db);
            createSupplProfileTable(db);
            createSkuTable(db);
            addT5CdgiColumn(db);
            createDiscoverableGamesTable(db);
            createGameTypeTable(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Calls onUpgrade with oldVersion 0, which takes the below-11 branch, drops every
            // table and recreates the schema, so a downgrade discards all local data.
            onUpgrade(db, 0, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Below version 11 the whole schema is dropped and rebuilt. Every later oldVersion
            // check is then also true, so all steps run a second time; the steps shown here
            // tolerate that through IF NOT EXISTS or columnExists.
            if (oldVersion < 11) {
                db.execSQL("DROP INDEX IF EXISTS i0");
                db.execSQL("DROP INDEX IF EXISTS i1");
                db.execSQL("DROP INDEX IF EXISTS i2");
                db.execSQL("DROP INDEX IF EXISTS i3");
                db.execSQL("DROP INDEX IF EXISTS i4");
                db.execSQL("DROP TABLE IF EXISTS t0");
                db.execSQL("DROP TABLE IF EXISTS t1");
                db.execSQL("DROP TABLE IF EXISTS t2");
                db.execSQL("DROP TABLE IF EXISTS t3");
                db.execSQL("DROP TABLE IF EXISTS t4");
                db.execSQL("DROP TABLE IF EXISTS t8");
                db.execSQL("DROP TABLE IF EXISTS t5");
                db.execSQL("DROP TABLE IF EXISTS t6");
                db.execSQL("DROP TABLE IF EXISTS t7");
                db.execSQL("DROP TABLE IF EXISTS psessionsettings");
                FavoritesStore.INSTANCE.dropTable(db);
                PoolTable.INSTANCE.dropTable(db);
                SupplProfileDao.INSTANCE.dropTable(db);
                SkuStore.INSTANCE.dropTable(db);
                DiscoverableGameDAO.INSTANCE.dropTable(db);
                GameTypeTable.INSTANCE.dropTable(db);
                onCreate(db);

            } else if (oldVersion <= 14) {
                // Versions 11 to 14 still lack the legacy and group tables, which these steps add.
                createLegacyTables(db);
                upgradeStep2(db);
                createGroupTables(db);
            }

            // Each check below runs its step once when crossing that version: upgrading from 30 to
            // 38, for example, runs the steps guarded by 31 up to 38, in order.
            if (oldVersion < 15) {
                upgradeStep4(db);
            }

            if (oldVersion < 16) {
                createMessageTable(db);
            }

            if (oldVersion < 17) {
                addT4Columns(db);
            }

            if (oldVersion < 18) {
                migrateGroupSortColumn(db);
            }

            if (oldVersion < 19) {
                upgradeStep19(db);
            }

            if (oldVersion < 20) {
                upgradeStep20(db);
            }

            if (oldVersion < 21) {
                upgradeStep21(db);
            }

            if (oldVersion < 22) {
                addT5FColumn(db);
            }

            if (oldVersion < 23) {
                createT8Table(db);
            }

            if (oldVersion < 24) {
                addT4PiColumn(db);
            }

            if (oldVersion < 25) {
                addEfColumns(db);
            }

            if (oldVersion < 26) {
                createPsessionSettingsTable(db);
            }

            if (oldVersion < 27) {
                createFavoritesTable(db);
            }

            if (oldVersion < 28) {
                addT1DColumn(db);
            }

            if (oldVersion < 29) {
                dropT6(db);
            }

            if (oldVersion < 30) {
                dropT7(db);
            }

            if (oldVersion < 31) {
                upgradeStep31(db);
            }

            if (oldVersion < 32) {
                createPoolTable(db);
            }

            if (oldVersion < 33) {
                moveT8ToPsessionSettings(db);
            }

            if (oldVersion < 34) {
                createSupplProfileTable(db);
            }

            if (oldVersion < 35) {
                createSkuTable(db);
            }

            if (oldVersion < 36) {
                addT5CdgiColumn(db);
            }

            if (oldVersion < 37) {
                createDiscoverableGamesTable(db);
            }

            if (oldVersion < 38) {
                createGameTypeTable(db);
            }

        }

        /**
         * IF NOT EXISTS lets this run again during onCreate and upgrades without error.
         */
        public static void createLegacyTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS t4 (a TEXT PRIMARY KEY, b TEXT NOT NULL, c TEXT, d TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS t5 (a TEXT PRIMARY KEY, b TEXT NOT NULL, c TEXT, d TEXT)");
        }

        /**
         * Adds k to t0 and e to t5 only when they are missing, so repeated runs leave the schema
         * unchanged.
         */
        public static void createGroupTables(SQLiteDatabase db) {
            // New tables
            PublicGroupDao.INSTANCE.createTable(db);
            PublicGroupStore.INSTANCE.createTable(db);

            if (!columnExists("t0", "k", db)) {
                db.execSQL("ALTER TABLE t0 ADD COLUMN k TEXT");
            }

            if (!columnExists("t5", "e", db)) {
                db.execSQL("ALTER TABLE t5 ADD COLUMN e TEXT");
            }

        }

        public static void createMessageTable(SQLiteDatabase db) {
            MessageDAO.INSTANCE.createTable(db);
        }

        public static void addT4Columns(SQLiteDatabase db) {
            // saveAddressee writes the public group id into e and a millisecond timestamp into ut,
            // although ut is declared TEXT.
            if (!columnExists("t4", "e", db)) {
                db.execSQL("ALTER TABLE t4 ADD COLUMN e TEXT");
            }
            if (!columnExists("t4", "ut", db)) {
                db.execSQL("ALTER TABLE t4 ADD COLUMN ut TEXT");
            }
        }

        public static void migrateGroupSortColumn(SQLiteDatabase db) {
            PublicGroupDao.INSTANCE.migrateAddSortColumn(db);
        }

        /**
         * Has no statements; onCreate and the version 19 check still call it.
         */
        public static void upgradeStep19(SQLiteDatabase db) {
        }

        public static void upgradeStep20(SQLiteDatabase db) {
        }

        public static void upgradeStep21(SQLiteDatabase db) {
        }

        /**
         * f on t5 holds the match-made flag that saveAddressee writes as 1 or 0.
         */
        public static void addT5FColumn(SQLiteDatabase db) {
            if (!columnExists("t5", "f", db)) {
                db.execSQL("ALTER TABLE t5 ADD COLUMN f INTEGER");
            }
        }

        public static void upgradeStep31(SQLiteDatabase db) {
        }

        /**
         * t8 has no e or pi column; loadCachedIndividual reads b, c, d and ef from it.
         */
        public static void createT8Table(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS t8 (a TEXT PRIMARY KEY, b TEXT NOT NULL, c TEXT, d TEXT, ut TEXT)");
        }

        public static void addT4PiColumn(SQLiteDatabase db) {
            if (!columnExists("t4", "pi", db)) {
                db.execSQL("ALTER TABLE t4 ADD COLUMN pi TEXT");
            }
        }

        /**
         * When ef is missing, every row of that table is deleted before the column is added, so
         * stored profiles are lost once and return only as saveAddressee writes them again.
         */
        public static void addEfColumns(SQLiteDatabase db) {
            if (!columnExists("t4", "ef", db)) {
                db.delete("t4", null, null);
                db.execSQL("ALTER TABLE t4 ADD COLUMN ef TEXT");
            }
            if (!columnExists("t8", "ef", db)) {
                db.delete("t8", null, null);
                db.execSQL("ALTER TABLE t8 ADD COLUMN ef TEXT");
            }
        }

        public static void createPsessionSettingsTable(SQLiteDatabase db) {
            // Keyed by game id in a with the setting text in b; getPsessionSetting and
            // savePsessionSetting use it.
            db.execSQL("CREATE TABLE IF NOT EXISTS psessionsettings (a TEXT PRIMARY KEY, b TEXT NOT NULL)");
        }

        public static void createFavoritesTable(SQLiteDatabase db) {
            FavoritesStore.INSTANCE.createTable(db);
        }

        public static void addT1DColumn(SQLiteDatabase db) {
            // d is the creator flag that writePSession writes and the session readers compare with
            // 1.
            if (!columnExists("t1", "d", db)) {
                db.execSQL("ALTER TABLE t1 ADD COLUMN d INTEGER");
            }
        }

        public static void dropT6(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS t6");
        }

        public static void dropT7(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS t7");
        }

        public static void createPoolTable(SQLiteDatabase db) {
            PoolTable.INSTANCE.createTable(db);
        }

        /**
         * Creates the target table first, so the step works on its own. For each GameIdConstant
         * id, a t8 row with that key has its b value copied into psessionsettings and is then
         * removed from t8; ids with no row are skipped.
         */
        public static void moveT8ToPsessionSettings(SQLiteDatabase db) {
            createPsessionSettingsTable(db);

            String[] restoreColumns = {"a", "b"};
            for (GameIdConstant constant : GameIdConstant.values()) {
                String settingKey = constant.getId();
                String[] selectionArgs = new String[]{settingKey};
                Cursor cursor = db.query("t8", restoreColumns,"a= ?", selectionArgs, null, null, null);
                if (cursor.moveToNext()) {
                    ContentValues psessionSetting = new ContentValues();
                    psessionSetting.put("a", settingKey);
                    psessionSetting.put("b", cursor.getString(1));
                    db.insertWithOnConflict("psessionsettings", null, psessionSetting, SQLiteDatabase.CONFLICT_REPLACE);
                    db.delete("t8", "a= ?", selectionArgs);
                }
                cursor.close();
            }
        }
        public static void createSupplProfileTable(SQLiteDatabase db) {
            SupplProfileDao.INSTANCE.createTable(db);
        }

        public static void createSkuTable(SQLiteDatabase db) {
            SkuStore.INSTANCE.createTable(db);
        }

        public static void addT5CdgiColumn(SQLiteDatabase db) {
            if (!columnExists("t5", "cdgi", db)) {
                db.execSQL("ALTER TABLE t5 ADD COLUMN cdgi TEXT");
            }
        }

        public static void createDiscoverableGamesTable(SQLiteDatabase db) {
            DiscoverableGameDAO.INSTANCE.createTable(db);
        }

        public static void createGameTypeTable(SQLiteDatabase db) {
            GameTypeTable.INSTANCE.createTable(db);
        }

        public static void upgradeStep2(SQLiteDatabase db) {
        }

        public static void upgradeStep4(SQLiteDatabase db) {
        }

        public static boolean columnExists(String table, String column, SQLiteDatabase db) {
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    if (column.equalsIgnoreCase(name)) {
                        cursor.close();
                        return true;
                    }
                }
                cursor.close();
            }
            return false;
        }

    }

    /**
     * Thrown by messageFromCursor for rows it no longer accepts; the readers catch it, log it and
     * skip the row or end the page.
     */
    public static class OldMessageException extends Exception {
        public static final long serialVersionUID = 0L;

        public OldMessageException() {}
    }

    /**
     * Returns null when the key is absent; a hit also moves the entry to most-recently-used in the
     * LRU order.
     */
    public static Addressee getCachedAddressee(String key) {
        synchronized (addresseeCache) {
            return addresseeCache.get(key);
        }
    }

    /**
     * The key is the addressee's toJsonString at the moment of caching; storing under an existing
     * key replaces the earlier object.
     */
    public static void cacheAddressee(Addressee addressee) {
        synchronized (addresseeCache) {
            addresseeCache.put(addressee.toJsonString(), addressee);
        }
    }

    /**
     * Replaces an entry only if one already exists under the same key; it never adds a new one.
     */
    public static void updateCachedAddressee(Addressee addressee) {
        synchronized (addresseeCache) {
            Addressee inCache = addresseeCache.get(addressee.toJsonString());
            if (inCache != null) {
                addresseeCache.put(addressee.toJsonString(), addressee);
            }
        }
    }

    /**
     * Reads t5 through resolveAddressee and may post a profile request when no name is stored.
     */
    public static Group loadGroup(UUID uid) {
        Group group = new Group(uid);

        return (Group) resolveAddressee(group);
    }

    public static void saveGroup(Group group) {
        saveAddressee(group, "t5");
    }

    /**
     * The packet's description is stored as the group's picture token, along with its version and
     * name, and the group is then saved to t5 and the cache.
     */
    public static void updateGroupFromInfo(Group group, NamedVersionPacket info) {
        group.setVersion(App.toUuid(info.version));
        group.setName(info.name);
        group.setPictureToken(info.getDescription());
        saveGroup(group);
    }

    /**
     * Returns objects in the same order and count as the input, each carrying the input's friend
     * status. The returned objects may be the shared cached ones, so the friend status set here is
     * visible to other holders.
     */
    public static List<Individual> refreshIndividuals(List<Individual> individuals) {
        List<Individual> refreshed = new ArrayList<>();
        for (Individual individual : individuals) {
            Individual freshIndividual = loadIndividual(individual.getId());
            freshIndividual.setFriendStatus(individual.getFriendStatus());

            refreshed.add(freshIndividual);

        }
        return refreshed;
    }

    /**
     * Only individuals found in the cache or t8 are returned, so the result can be shorter than
     * the id list.
     */
    public static List<Individual> individualsFromIds(List<UUID> individuals) {
        List<Individual> results = new ArrayList<>();
        for (UUID uid : individuals) {
            Individual ind = loadCachedIndividual(new Individual(uid));
            if (ind != null) results.add(ind);
        }
        return results;
    }

    /**
     * Returns the b text stored in t3 for the game type, or "{}" when there is no row or the value
     * is null.
     */
    public static String getGameTypeSettings(GameType gameType) {
        Cursor cursor = readDatabase.query("t3", new String[]{"b"},
            "a= ?", new String[]{gameType.toString()}, null, null, null);
        if (cursor.moveToNext()) {
            String data = cursor.getString(0);
            if (data != null) {
                cursor.close();
                return data;
            }
        }
        cursor.close();
        return "{}";
    }

    /**
     * Update-then-insert keyed by the game type's string form in a.
     */
    public static void saveGameTypeSettings(GameType gameType, String settings) {
        ContentValues values = new ContentValues();
        String id = gameType.toString();
        values.put("b", settings);
        if (writeDatabase.update("t3", values, "a= ?", new String[]{id}) == 0) {
            values.put("a", id);
            writeDatabase.insert("t3", null, values);
        }
    }

    /**
     * Returns null when no setting is stored for the game id.
     */
    public static String getPsessionSetting(String gameId) {
        String[] restoreColumns = {"a", "b"};
        String[] selectionArgs = {gameId};
        Cursor cursor = readDatabase.query("psessionsettings", restoreColumns, "a= ?", selectionArgs, null, null, null);
        String sessionSetting = null;
        if (cursor.moveToNext()) {
            sessionSetting = cursor.getString(1);
        }
        cursor.close();
        return sessionSetting;
    }

    /**
     * REPLACE keeps one row per game id and overwrites any earlier setting.
     */
    public static void savePsessionSetting(String gameId, String setting) {
        ContentValues values = new ContentValues();
        values.put("a", gameId);
        values.put("b", setting);
        writeDatabase.insertWithOnConflict("psessionsettings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes depth first with an explicit stack: a directory stays on the stack while its
     * children are pushed after it, and is deleted once it lists empty. For example, g holding
     * a.txt and sub/b deletes b, then sub, then a.txt, then g. A missing start file is simply
     * dropped.
     */
    public static void deleteRecursively(File startFile) {
        Trace trace = PerfTracer.startTrace("LocalData.deleteFilesRecursively");
        ArrayList<File> files = new ArrayList<>();
        files.add(startFile);

        while (files.size() > 0) {
            int lastIndex = files.size() - 1;
            File file = files.get(lastIndex);
            if (file.exists() && file.isDirectory()) {
                File[] children = file.listFiles();
                if ((children != null) && (children.length > 0)) {
                    Collections.addAll(files, children);
                } else {
                    files.remove(lastIndex);
                    file.delete();
                }
            } else {
                files.remove(lastIndex);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        trace.stop();
    }

    /**
     * Same folder and path rule as getGameDirectory; the file is neither created nor checked.
     */
    public static File getCacheFile(String fileName) {
        File folder = new File(filesDir, GROUP_FOLDER);
        return new File(folder, fileName);
    }

}
