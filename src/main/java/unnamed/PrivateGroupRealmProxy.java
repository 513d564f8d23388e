/*
 * Maps a private-group model onto a Realm table row through a proxy subclass of PrivateGroup2,
 * whose getters and setters reach the backing row by column indexes resolved once into ColumnInfo.
 * Static helpers move data between unmanaged objects and the table: copyOrUpdate picks update or
 * copy by looking up the groupId key, copy builds a new row and proxy, insert and insertOrUpdate
 * write through native table calls, and createDetachedCopy builds an unmanaged copy. A proxy takes
 * its realm, row and column info from BaseRealm.objectContext, which newProxyInstance and
 * copyOrUpdate fill just before constructing it and clear right after. Each cache map ties a
 * source object to its result, so within one call tree an object is converted once.
 */
package unnamed;

import io.realm.ImportFlag;
import io.realm.RealmFieldType;
import io.realm.exceptions.RealmException;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Every accessor checks the realm is valid before touching the row, and every setter but groupId's
 * branches on whether the proxy is still under construction, since the two states write by
 * different paths.
 */
public class PrivateGroupRealmProxy extends PrivateGroup2 implements PrivateGroupRealmProxyInterface, RealmObjectProxy {

    /**
     * Built once when the class loads; getExpectedObjectSchemaInfo hands out this same instance on
     * every call.
     */
    public static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchema();

    /**
     * Both fields stay null until realm$injectObjectContext runs, and every accessor, equals and
     * hashCode dereference them, so a proxy is usable only after injection.
     */
    public PrivateGroupRealmProxy.ColumnInfo columnInfo;
    public ProxyState<PrivateGroup2> proxyState;

    /**
     * Holds the column index of each of the nine persisted fields, found by name in the
     * "PrivateGroupRealm" schema, so accessors and builders work with long indexes instead of
     * field names.
     */
    public static final class ColumnInfo extends RealmColumnInfo {

        public long groupIdIndex;
        public long titleIndex;
        public long descriptionIndex;
        public long pictureTokenIndex;
        public long lastMessageIdIndex;
        public long lastControlIdIndex;
        public long statusIndex;
        public long timeCreatedIndex;
        public long lastTimeInteractedIndex;
        /**
         * Passed to OsObjectBuilder in copy and update together with the table.
         */
        public long maxColumnIndexValue;

        public ColumnInfo(OsSchemaInfo schemaInfo) {
            // The 9 matches the nine addColumnDetails calls below and the 9 given to the schema
            // builder in createExpectedObjectSchema; adding a field means changing all three
            // places and copyColumnInfoFrom.
            super(9);
            // The name here must equal the table name used in createExpectedObjectSchema, or the
            // lookup targets a different schema.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.a("PrivateGroupRealm");
            this.groupIdIndex = addColumnDetails("groupId", "groupId", objectSchemaInfo);
            this.titleIndex = addColumnDetails("title", "title", objectSchemaInfo);
            this.descriptionIndex = addColumnDetails("description", "description", objectSchemaInfo);
            this.pictureTokenIndex = addColumnDetails("pictureToken", "pictureToken", objectSchemaInfo);
            this.lastMessageIdIndex = addColumnDetails("lastMessageId", "lastMessageId", objectSchemaInfo);
            this.lastControlIdIndex = addColumnDetails("lastControlId", "lastControlId", objectSchemaInfo);
            this.statusIndex = addColumnDetails("status", "status", objectSchemaInfo);
            this.timeCreatedIndex = addColumnDetails("timeCreated", "timeCreated", objectSchemaInfo);
            this.lastTimeInteractedIndex = addColumnDetails("lastTimeInteracted", "lastTimeInteracted", objectSchemaInfo);
            this.maxColumnIndexValue = objectSchemaInfo.a();
        }

        @Override
        public final void copyColumnInfoFrom(RealmColumnInfo src, RealmColumnInfo dst) {
            final PrivateGroupRealmProxy.ColumnInfo src_ = (PrivateGroupRealmProxy.ColumnInfo) src;
            final PrivateGroupRealmProxy.ColumnInfo dst_ = (PrivateGroupRealmProxy.ColumnInfo) dst;
            dst_.groupIdIndex = src_.groupIdIndex;
            dst_.titleIndex = src_.titleIndex;
            dst_.descriptionIndex = src_.descriptionIndex;
            dst_.pictureTokenIndex = src_.pictureTokenIndex;
            dst_.lastMessageIdIndex = src_.lastMessageIdIndex;
            dst_.lastControlIdIndex = src_.lastControlIdIndex;
            dst_.statusIndex = src_.statusIndex;
            dst_.timeCreatedIndex = src_.timeCreatedIndex;
            dst_.lastTimeInteractedIndex = src_.lastTimeInteractedIndex;
            dst_.maxColumnIndexValue = src_.maxColumnIndexValue;
        }
    }

    /**
     * proxyState must already be set when this body runs, as it is dereferenced at once; marking
     * construction finished moves every setter from its construction branch to its checked write
     * branch.
     */
    public PrivateGroupRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    @SuppressWarnings("cast")
    public void realm$injectObjectContext() {
        // An already injected proxy keeps its first realm and row; a second call changes nothing.
        if (proxyState != null) {
            return;
        }

        // Reads the context that newProxyInstance or copyOrUpdate filled just before calling the
        // constructor; outside that window the values here belong to whatever set the context
        // last.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        columnInfo = (PrivateGroupRealmProxy.ColumnInfo) context.getColumnInfo();
        proxyState = new ProxyState<>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // Both callers in this class pass false, so any setter run while the proxy is under
        // construction returns before writing anything to the row.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludedFields());
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    @Override
    public String realmGet$groupId() {
        // The validity check comes first so a read on a closed or invalid realm fails there
        // instead of reaching the row.
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().n(columnInfo.groupIdIndex);
    }

    @Override
    public void realmSet$groupId(String value) {
        // Under construction this is a no-op, since copy, insert and insertOrUpdate put the key
        // into the row when they create it; after construction every call throws, even one passing
        // the current value.
        if (proxyState.isUnderConstruction()) {
            // Primary Key
            return;
        }
        // The validity check runs before the throw, so on an invalid realm that check's error is
        // what the caller sees, not the primary key message.
        proxyState.getRealm$realm().checkIfValid();
        throw new RealmException("Primary key field 'groupId' cannot be changed after object was created.");
    }

    @Override
    public String realmGet$title() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().n(columnInfo.titleIndex);
    }

    @Override
    public void realmSet$title(String value) {
        // With default values not accepted the construction branch returns before the null check,
        // so a null title is silently ignored during construction but rejected afterwards.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            // Null is rejected before any write, so the row never holds a null title from this
            // setter; description below follows the same rule.
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'title' to null.");
            }
            row.f().a(columnInfo.titleIndex, row.m(), value, true);
        } else {
            // Outside construction the write goes through the row itself after the validity check,
            // unlike the construction branch, which goes through a different call chain on the
            // row.
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'title' to null.");
            }
            proxyState.getRow$realm().a(columnInfo.titleIndex, value);
        }
    }

    @Override
    public String realmGet$description() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().n(columnInfo.descriptionIndex);
    }

    @Override
    public void realmSet$description(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'description' to null.");
            }
            row.f().a(columnInfo.descriptionIndex, row.m(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'description' to null.");
            }
            proxyState.getRow$realm().a(columnInfo.descriptionIndex, value);
        }
    }

    @Override
    public String realmGet$pictureToken() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().n(columnInfo.pictureTokenIndex);
    }

    @Override
    public void realmSet$pictureToken(String value) {
        // pictureToken is the only String field whose setter accepts null: a null value goes to a
        // separate call in each branch instead of throwing.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.f().a(columnInfo.pictureTokenIndex, row.m(), true);
            } else {
                row.f().a(columnInfo.pictureTokenIndex, row.m(), value, true);
            }
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().i(columnInfo.pictureTokenIndex);
            } else {
                proxyState.getRow$realm().a(columnInfo.pictureTokenIndex, value);
            }
        }
    }

    @Override
    public long realmGet$lastMessageId() {
        proxyState.getRealm$realm().checkIfValid();
        // The long columns are returned as stored, with no conversion.
        return proxyState.getRow$realm().b(columnInfo.lastMessageIdIndex);
    }

    @Override
    public void realmSet$lastMessageId(long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.f().b(columnInfo.lastMessageIdIndex, row.m(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().b(columnInfo.lastMessageIdIndex, value);
        }
    }

    @Override
    public long realmGet$lastControlId() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().b(columnInfo.lastControlIdIndex);
    }

    @Override
    public void realmSet$lastControlId(long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.f().b(columnInfo.lastControlIdIndex, row.m(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().b(columnInfo.lastControlIdIndex, value);
        }
    }

    @Override
    public int realmGet$status() {
        proxyState.getRealm$realm().checkIfValid();
        // The column holds a 64-bit value and the cast keeps only the low 32 bits, so a stored
        // 4294967301 (2^32 + 5) reads back as 5; values written through realmSet$status always
        // fit.
        return (int) proxyState.getRow$realm().b(columnInfo.statusIndex);
    }

    @Override
    public void realmSet$status(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            // The int argument widens to long for the write, so a negative status such as -1 is
            // stored as -1.
            row.f().b(columnInfo.statusIndex, row.m(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().b(columnInfo.statusIndex, value);
        }
    }

    @Override
    public long realmGet$timeCreated() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().b(columnInfo.timeCreatedIndex);
    }

    @Override
    public void realmSet$timeCreated(long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.f().b(columnInfo.timeCreatedIndex, row.m(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().b(columnInfo.timeCreatedIndex, value);
        }
    }

    @Override
    public long realmGet$lastTimeInteracted() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().b(columnInfo.lastTimeInteractedIndex);
    }

    @Override
    public void realmSet$lastTimeInteracted(long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.f().b(columnInfo.lastTimeInteractedIndex, row.m(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().b(columnInfo.lastTimeInteractedIndex, value);
        }
    }

    /**
     * Declares the "PrivateGroupRealm" table with nine properties in the same order as ColumnInfo;
     * the name and count must agree with the ColumnInfo constructor for the indexes to line up.
     */
    public static OsObjectSchemaInfo createExpectedObjectSchema() {
        OsObjectSchemaInfo.b builder = new OsObjectSchemaInfo.b("PrivateGroupRealm", 9, 0);
        // groupId is the only property with the first flag true, and it is also the one field the
        // proxy setter treats as a primary key that cannot change.
        builder.a("groupId", RealmFieldType.STRING, true, true, true);
        builder.a("title", RealmFieldType.STRING, false, true, true);
        // description differs from title only in its second flag; both setters reject null alike.
        builder.a("description", RealmFieldType.STRING, false, false, true);
        // pictureToken is the only property with its last flag false, matching it being the only
        // String whose setter accepts null.
        builder.a("pictureToken", RealmFieldType.STRING, false, false, false);
        builder.a("lastMessageId", RealmFieldType.INTEGER, false, true, true);
        builder.a("lastControlId", RealmFieldType.INTEGER, false, true, true);
        builder.a("status", RealmFieldType.INTEGER, false, true, true);
        builder.a("timeCreated", RealmFieldType.INTEGER, false, true, true);
        builder.a("lastTimeInteracted", RealmFieldType.INTEGER, false, true, true);
        return builder.a();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Each call builds a fresh ColumnInfo from the given schema, resolving every index by name
     * again.
     */
    public static PrivateGroupRealmProxy.ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new PrivateGroupRealmProxy.ColumnInfo(schemaInfo);
    }

    /**
     * Builds an unmanaged PrivateGroup2 holding the current values of a managed one, using the
     * cache to reuse copies; an object reached again at a shallower depth is refilled, e.g. first
     * cached at depth 2, then met at depth 1, it is copied again into the same instance and
     * minDepth drops to 1, while meeting it at depth 3 returns the cached copy.
     */
    public static PrivateGroup2 createDetachedCopy(PrivateGroup2 realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Past the depth limit or on null input the result is null, e.g. currentDepth 3 with
        // maxDepth 2.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        PrivateGroup2 unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new PrivateGroup2();
            // The cache entry is stored before the fields are copied, so any later visit during
            // this copy finds the same instance.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            if (currentDepth >= cachedObject.minDepth) {
                return (PrivateGroup2) cachedObject.object;
            }
            unmanagedObject = (PrivateGroup2) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        unmanagedObject.realmSet$groupId(realmObject.realmGet$groupId());
        unmanagedObject.realmSet$title(realmObject.realmGet$title());
        unmanagedObject.realmSet$description(realmObject.realmGet$description());
        unmanagedObject.realmSet$pictureToken(realmObject.realmGet$pictureToken());
        unmanagedObject.realmSet$lastMessageId(realmObject.realmGet$lastMessageId());
        unmanagedObject.realmSet$lastControlId(realmObject.realmGet$lastControlId());
        unmanagedObject.realmSet$status(realmObject.realmGet$status());
        unmanagedObject.realmSet$timeCreated(realmObject.realmGet$timeCreated());
        unmanagedObject.realmSet$lastTimeInteracted(realmObject.realmGet$lastTimeInteracted());
        return unmanagedObject;
    }

    /**
     * Writes all nine values taken from newObject onto the row matched by primary key and returns
     * realmObject, the proxy already bound to that row, so the caller gets the managed object, not
     * the source.
     */
    public static PrivateGroup2 update(Realm realm, PrivateGroupRealmProxy.ColumnInfo columnInfo, PrivateGroup2 realmObject, PrivateGroup2 newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        Table table = realm.getTable(PrivateGroup2.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, columnInfo.maxColumnIndexValue, flags);
        builder.a(columnInfo.groupIdIndex, newObject.realmGet$groupId());
        builder.a(columnInfo.titleIndex, newObject.realmGet$title());
        builder.a(columnInfo.descriptionIndex, newObject.realmGet$description());
        builder.a(columnInfo.pictureTokenIndex, newObject.realmGet$pictureToken());
        builder.a(columnInfo.lastMessageIdIndex, Long.valueOf(newObject.realmGet$lastMessageId()));
        builder.a(columnInfo.lastControlIdIndex, Long.valueOf(newObject.realmGet$lastControlId()));
        builder.a(columnInfo.statusIndex, Integer.valueOf(newObject.realmGet$status()));
        builder.a(columnInfo.timeCreatedIndex, Long.valueOf(newObject.realmGet$timeCreated()));
        builder.a(columnInfo.lastTimeInteractedIndex, Long.valueOf(newObject.realmGet$lastTimeInteracted()));
        // Nothing reaches the table until this call; the nine values above are only staged in the
        // builder.
        builder.d();
        return realmObject;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the realm path, table name and row position, not the field values, so two
        // separate proxies for the same row of the same realm compare equal.
        if (this == o) return true;
        // The exact class check means a plain PrivateGroup2 never equals a proxy, even one holding
        // the same values.
        if (o == null || PrivateGroupRealmProxy.class != o.getClass()) return false;

        PrivateGroupRealmProxy aPrivateGroup = (PrivateGroupRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aPrivateGroup.proxyState.getRealm$realm().getPath();
        // Null-safe comparison: two null paths match, and a null against a non-null path does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().f().d();
        String otherTableName = aPrivateGroup.proxyState.getRow$realm().f().d();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Checked last, after the path and table name have matched.
        if (proxyState.getRow$realm().m() != aPrivateGroup.proxyState.getRow$realm().m()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three parts as equals, so equal proxies always produce the same hash.
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().f().d();
        long rowIndex = proxyState.getRow$realm().m();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit position into 32 bits by xoring its halves: position 5 gives 5, while
        // 4294967296 (2^32) gives (2^32 ^ 1) cast to int, which is 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Returns a managed object for realmObject: the object itself if this realm already manages
     * it, the cached result if present, the existing row updated in place when update is true and
     * the key is found, otherwise a freshly copied row.
     */
    public static PrivateGroup2 copyOrUpdate(Realm realm, PrivateGroupRealmProxy.ColumnInfo columnInfo, PrivateGroup2 realmObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (realmObject instanceof RealmObjectProxy) {
            RealmObjectProxy existingRealmObjectProxy = (RealmObjectProxy) realmObject;
            if (existingRealmObjectProxy.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm otherRealm = existingRealmObjectProxy.realmGet$proxyState().getRealm$realm();
                // Objects managed by a realm on another thread are refused before any lookup or
                // write.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // An object already managed by a realm at the same path is returned unchanged,
                // with no copy and no write.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return realmObject;
                }
            }
        }
        BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // A source already handled earlier in this call tree gets its earlier result back.
        RealmObjectProxy cachedRealmObject = cache.get(realmObject);
        if (cachedRealmObject != null) {
            return (PrivateGroup2) cachedRealmObject;
        }

        PrivateGroupRealmProxy realmObject1 = null;
        // canUpdate starts as the caller's flag and falls to false when no row holds the key, so
        // update=true with an unknown groupId ends in copy.
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(PrivateGroup2.class);
            long pkColumnIndex = columnInfo.groupIdIndex;
            long rowIndex = table.a(pkColumnIndex, realmObject.realmGet$groupId());
            // A result of -1 is treated as no row with this key.
            if (rowIndex == -1L) {
                canUpdate = false;
            } else {
                try {
                    // The context is set, the proxy built from it and cached, then the context
                    // cleared in finally, so a failing constructor leaves no stale row behind for
                    // the next proxy.
                    objectContext.set(realm, table.g(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject1 = new PrivateGroupRealmProxy();
                    cache.put(realmObject, realmObject1);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // For update, realmObject1 is the proxy of the matched row and realmObject supplies the
        // new values; the two swap roles relative to their names.
        return (canUpdate) ? update(realm, columnInfo, realmObject1, realmObject, cache, flags) : copy(realm, columnInfo, realmObject, update, cache, flags);
    }

    /**
     * Creates a new row from the nine values of newObject and returns a proxy bound to it, unless
     * the cache already holds a result for this source.
     */
    public static PrivateGroup2 copy(Realm realm, PrivateGroupRealmProxy.ColumnInfo columnInfo, PrivateGroup2 newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (PrivateGroup2) cachedRealmObject;
        }

        Table table = realm.getTable(PrivateGroup2.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, columnInfo.maxColumnIndexValue, flags);

        // Add all non-"object reference" fields
        builder.a(columnInfo.groupIdIndex, newObject.realmGet$groupId());
        builder.a(columnInfo.titleIndex, newObject.realmGet$title());
        builder.a(columnInfo.descriptionIndex, newObject.realmGet$description());
        builder.a(columnInfo.pictureTokenIndex, newObject.realmGet$pictureToken());
        builder.a(columnInfo.lastMessageIdIndex, Long.valueOf(newObject.realmGet$lastMessageId()));
        builder.a(columnInfo.lastControlIdIndex, Long.valueOf(newObject.realmGet$lastControlId()));
        builder.a(columnInfo.statusIndex, Integer.valueOf(newObject.realmGet$status()));
        builder.a(columnInfo.timeCreatedIndex, Long.valueOf(newObject.realmGet$timeCreated()));
        builder.a(columnInfo.lastTimeInteractedIndex, Long.valueOf(newObject.realmGet$lastTimeInteracted()));

        // Create the underlying object and cache it
        PrivateGroupRealmProxy realmObjectCopy = newProxyInstance(realm, builder.c());
        // Caching after creation makes later references to the same source in this call tree reuse
        // this proxy instead of adding a second row.
        cache.put(newObject, realmObjectCopy);

        return realmObjectCopy;
    }

    /**
     * Insert the object to realm or update if the object with the same primary key already exists.
     *
     * @param realm the realm which the object will copy to.
     * @param realmObject the object which will be inserted or updated into realm.
     * @param cache the map which records {@code RealmObject} and the related {@code row index} pair.
     *
     * @return the row index of the inserted or updated object.
     * @see #copyOrUpdate(Realm, PrivateGroupRealmProxy.ColumnInfo, PrivateGroup2, boolean, Map, Set)
     */
    public static long insertOrUpdate(Realm realm, PrivateGroup2 realmObject, Map<RealmModel, Long> cache) {
        // An object already managed by a realm at the same path is not written again; its existing
        // row position is returned as is.
        if (realmObject instanceof RealmObjectProxy && ((RealmObjectProxy)realmObject).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)realmObject).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy)realmObject).realmGet$proxyState().getRow$realm().m();
        }
        Table table = realm.getTable(PrivateGroup2.class);
        long nativePtr = table.getNativePtr();
        PrivateGroupRealmProxy.ColumnInfo columnInfo = (PrivateGroupRealmProxy.ColumnInfo) realm.getSchema().getColumnInfo(PrivateGroup2.class);
        long pkColumnIndex = columnInfo.groupIdIndex;
        long rowIndex = -1L;
        String primaryKeyValue = realmObject.realmGet$groupId();
        // A null key skips the search, so the code goes straight to creating a row with a null
        // key.
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstString(nativePtr, pkColumnIndex, primaryKeyValue);
        }
        // Only a missing key creates a row; a found row is overwritten in place by the writes
        // below.
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
        }
        // The row is cached before its fields are written, so the cache names the row even while
        // it is still being filled.
        cache.put(realmObject, rowIndex);
        String realmGet$title = realmObject.realmGet$title();
        // Null strings are written as null instead of skipped, so an existing row does not keep an
        // old value when the new object has none.
        if (realmGet$title != null) {
            Table.nativeSetString(nativePtr, columnInfo.titleIndex, rowIndex, realmGet$title, false);
        } else {
            Table.nativeSetNull(nativePtr, columnInfo.titleIndex, rowIndex, false);
        }
        String realmGet$description = realmObject.realmGet$description();
        if (realmGet$description != null) {
            Table.nativeSetString(nativePtr, columnInfo.descriptionIndex, rowIndex, realmGet$description, false);
        } else {
            Table.nativeSetNull(nativePtr, columnInfo.descriptionIndex, rowIndex, false);
        }
        String realmGet$pictureToken = realmObject.realmGet$pictureToken();
        if (realmGet$pictureToken != null) {
            Table.nativeSetString(nativePtr, columnInfo.pictureTokenIndex, rowIndex, realmGet$pictureToken, false);
        } else {
            Table.nativeSetNull(nativePtr, columnInfo.pictureTokenIndex, rowIndex, false);
        }
        // The numeric fields are written unconditionally; status widens from int to long.
        Table.nativeSetLong(nativePtr, columnInfo.lastMessageIdIndex, rowIndex, realmObject.realmGet$lastMessageId(), false);
        Table.nativeSetLong(nativePtr, columnInfo.lastControlIdIndex, rowIndex, realmObject.realmGet$lastControlId(), false);
        Table.nativeSetLong(nativePtr, columnInfo.statusIndex, rowIndex, realmObject.realmGet$status(), false);
        Table.nativeSetLong(nativePtr, columnInfo.timeCreatedIndex, rowIndex, realmObject.realmGet$timeCreated(), false);
        Table.nativeSetLong(nativePtr, columnInfo.lastTimeInteractedIndex, rowIndex, realmObject.realmGet$lastTimeInteracted(), false);
        return rowIndex;
    }

    /**
     * Insert the object to realm.
     *
     * @param realm the realm which the object will copy to.
     * @param realmObject the object which will be inserted into realm.
     * @param cache the map which records {@code RealmObject} and the related {@code row index} pair.
     *
     * @return the row index of the inserted object.
     */
    public static long insert(Realm realm, PrivateGroup2 realmObject, Map<RealmModel, Long> cache) {
        // Same shortcut as insertOrUpdate: an object already managed by a realm at this path is
        // returned by its row position without any write.
        if (realmObject instanceof RealmObjectProxy && ((RealmObjectProxy)realmObject).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)realmObject).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy)realmObject).realmGet$proxyState().getRow$realm().m();
        }
        Table table = realm.getTable(PrivateGroup2.class);
        long nativePtr = table.getNativePtr();
        PrivateGroupRealmProxy.ColumnInfo columnInfo = (PrivateGroupRealmProxy.ColumnInfo) realm.getSchema().getColumnInfo(PrivateGroup2.class);
        long pkColumnIndex = columnInfo.groupIdIndex;
        long rowIndex = -1L;
        String primaryKeyValue = realmObject.realmGet$groupId();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstString(nativePtr, pkColumnIndex, primaryKeyValue);
        }
        // Unlike insertOrUpdate, an existing row with the same key is not reused; only a missing
        // key leads to a new row.
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
        } else {
            // Rejects a duplicate primary key
            Table.a((Object) primaryKeyValue);
            throw null;
        }
        cache.put(realmObject, rowIndex);
        String realmGet$title = realmObject.realmGet$title();
        // Null strings are skipped here instead of written as null, since the row was just created
        // and holds no earlier value.
        if (realmGet$title != null) {
            Table.nativeSetString(nativePtr, columnInfo.titleIndex, rowIndex, realmGet$title, false);
        }
        String realmGet$description = realmObject.realmGet$description();
        if (realmGet$description != null) {
            Table.nativeSetString(nativePtr, columnInfo.descriptionIndex, rowIndex, realmGet$description, false);
        }
        String realmGet$pictureToken = realmObject.realmGet$pictureToken();
        if (realmGet$pictureToken != null) {
            Table.nativeSetString(nativePtr, columnInfo.pictureTokenIndex, rowIndex, realmGet$pictureToken, false);
        }
        // The five numeric fields are always written, so a zero in the source is stored as zero.
        Table.nativeSetLong(nativePtr, columnInfo.lastMessageIdIndex, rowIndex, realmObject.realmGet$lastMessageId(), false);
        Table.nativeSetLong(nativePtr, columnInfo.lastControlIdIndex, rowIndex, realmObject.realmGet$lastControlId(), false);
        Table.nativeSetLong(nativePtr, columnInfo.statusIndex, rowIndex, realmObject.realmGet$status(), false);
        Table.nativeSetLong(nativePtr, columnInfo.timeCreatedIndex, rowIndex, realmObject.realmGet$timeCreated(), false);
        Table.nativeSetLong(nativePtr, columnInfo.lastTimeInteractedIndex, rowIndex, realmObject.realmGet$lastTimeInteracted(), false);
        return rowIndex;
    }

    /**
     * The context must be set before the constructor runs, because injection reads it during
     * construction, and is cleared right after so the next proxy does not pick up this row.
     */
    public static PrivateGroupRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(PrivateGroup2.class), false, Collections.<String>emptyList());
        PrivateGroupRealmProxy obj = new PrivateGroupRealmProxy();
        objectContext.clear();
        return obj;
    }
}
