/*
 * Realm-managed proxy for SKUDimension that maps its two integer properties, value and type, onto
 * a table row. createFromRow fills the shared object context, constructs the proxy and clears the
 * context; realm$injectObjectContext copies realm, row and column info from that context into
 * proxyState. Getters and setters reach the row through column indexes held in
 * SkuDimensionColumnInfo. copy and copyOrUpdate build managed rows from other objects, insert and
 * insertOrUpdate write rows through native setters, and createDetachedCopy builds unmanaged
 * copies. equals and hashCode identify an object by realm path, table name and row index, not by
 * field values.
 */
package unnamed;

import com.belberix.iap.SKUDimension;

import io.realm.ImportFlag;
import io.realm.RealmFieldType;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class SkuDimensionRealmProxy extends SKUDimension implements RealmObjectProxy, SkuDimensionProxyInterface {

    /**
     * Built once when the class loads; it describes a SKUDimension table with two integer
     * properties.
     */
    public static final OsObjectSchemaInfo schemaInfo = createExpectedObjectSchemaInfo();
    public SkuDimensionRealmProxy.SkuDimensionColumnInfo columnInfo;
    public ProxyState<SKUDimension> proxyState;

    @Override
    public void realm$injectObjectContext() {
        // Returns early once proxyState exists, so the context is read only on the first call for
        // a given proxy.
        if (this.proxyState != null) {
            return;
        } else {
            // The context is filled by createFromRow just before construction, which is why it
            // holds this proxy's realm and row.
            BaseRealm.RealmObjectContext realmContext = BaseRealm.objectContext.get();
            this.columnInfo = (SkuDimensionRealmProxy.SkuDimensionColumnInfo) realmContext.getColumnInfo();
            this.proxyState = new ProxyState<>(this);
            this.proxyState.setRealm$realm(realmContext.getRealm());
            this.proxyState.setRow$realm(realmContext.getRow());
            this.proxyState.setAcceptDefaultValue$realm(realmContext.getAcceptDefaultValue());
            this.proxyState.setExcludeFields$realm(realmContext.getExcludeFields());
        }
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return this.proxyState;
    }

    public SkuDimensionRealmProxy() {
        this.proxyState.setConstructionFinished();
    }

    public static SkuDimensionRealmProxy.SkuDimensionColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new SkuDimensionRealmProxy.SkuDimensionColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return SkuDimensionRealmProxy.schemaInfo;
    }

    public static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("SKUDimension", 2, 0);
        builder.addPersistedProperty("value", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("type", RealmFieldType.INTEGER, false, false, true);
        return builder.build();
    }

    @Override
    public long getValue2() {
        // Validates the owning realm before the row is read.
        this.proxyState.getRealm$realm().checkIfValid();
        return this.proxyState.getRow$realm().getLong(this.columnInfo.valueIndex);
    }

    @Override
    public void setValue(long value) {
        // While the proxy is still under construction, a write is dropped unless the context
        // allowed default values; allowed writes go through the row's table. After construction
        // the realm is validated and the row is written directly.
        if (this.proxyState.isUnderConstruction()) {
            if (!this.proxyState.getAcceptDefaultValue$realm()) {
                return;
            }

            Row row = this.proxyState.getRow$realm();
            row.getTable().setLong(this.columnInfo.valueIndex, row.getIndex(), value, true);
        } else {
            this.proxyState.getRealm$realm().checkIfValid();
            this.proxyState.getRow$realm().setLong(this.columnInfo.valueIndex, value);
        }
    }

    @Override
    public int getType2() {
        this.proxyState.getRealm$realm().checkIfValid();
        // The column is stored as a long; setType only writes int values, so the cast back to int
        // keeps them intact.
        return (int) this.proxyState.getRow$realm().getLong(this.columnInfo.typeIndex);
    }

    @Override
    public void setType(int value) {
        if (this.proxyState.isUnderConstruction()) {
            if (!this.proxyState.getAcceptDefaultValue$realm()) {
                return;
            }

            Row row = this.proxyState.getRow$realm();
            row.getTable().setLong(this.columnInfo.typeIndex, row.getIndex(), value, true);
        } else {
            this.proxyState.getRealm$realm().checkIfValid();
            this.proxyState.getRow$realm().setLong(this.columnInfo.typeIndex, value);
        }
    }

    @Override
    public String toString() {
        // An object that RealmObject.isValid rejects prints a fixed marker instead of reading the
        // row; a valid one prints, for example, SKUDimension = proxy[{value:5},{type:2}].
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SKUDimension = proxy[");
            stringBuilder.append("{");
            stringBuilder.append("value");
            stringBuilder.append(":");
            stringBuilder.append(this.getValue2());
            stringBuilder.append("}");
            stringBuilder.append(",");
            stringBuilder.append("{");
            stringBuilder.append("type");
            stringBuilder.append(":");
            stringBuilder.append(getType2());
            stringBuilder.append("}");
            stringBuilder.append("]");
            return stringBuilder.toString();
        }
    }

    @Override
    public int hashCode() {
        String realmName = this.proxyState.getRealm$realm().getPath();
        String tableName = this.proxyState.getRow$realm().getTable().getName();
        long objectIndex = this.proxyState.getRow$realm().getIndex();
        int result = 17;
        result = 31 * result + (realmName != null ? realmName.hashCode() : 0);
        result = 31 * result + (tableName != null ? tableName.hashCode() : 0);
        result = 31 * result + (int) (objectIndex ^ objectIndex >>> 32);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (SkuDimensionRealmProxy.class != obj.getClass()) {
            return false;
        } else {
            SkuDimensionRealmProxy aSKUDimension = (SkuDimensionRealmProxy) obj;
            String path = this.proxyState.getRealm$realm().getPath();
            String otherPath = aSKUDimension.proxyState.getRealm$realm().getPath();
            if (path != null) {
                if (!path.equals(otherPath)) {
                    return false;
                }
            } else if (otherPath != null) {
                return false;
            }

            String tableName = this.proxyState.getRow$realm().getTable().getName();
            String otherTableName = aSKUDimension.proxyState.getRow$realm().getTable().getName();
            if (tableName != null) {
                if (!tableName.equals(otherTableName)) {
                    return false;
                }
            } else if (otherTableName != null) {
                return false;
            }

            // Two distinct proxy objects over the same row in the same realm file and table are
            // equal.
            if (this.proxyState.getRow$realm().getIndex() != aSKUDimension.proxyState.getRow$realm().getIndex()) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.cloneDimension();
    }

    /**
     * The context is set with column info from the schema, default values refused and no excluded
     * fields, then cleared right after construction so it cannot carry over into a later
     * construction.
     */
    public static SkuDimensionRealmProxy createFromRow(BaseRealm realm, Row row) {
        BaseRealm.RealmObjectContext realmContext = BaseRealm.objectContext.get();
        realmContext.set(realm, row, realm.getSchema().getColumnInfo(SKUDimension.class), false, Collections.emptyList());
        SkuDimensionRealmProxy aSKUDimension = new SkuDimensionRealmProxy();
        realmContext.clear();
        return aSKUDimension;
    }

    /**
     * A proxy from another thread's realm is rejected, and a proxy already in a realm with the
     * same path is returned unchanged. Unmanaged objects, and proxies from a different path on the
     * same thread, are looked up in the cache first and otherwise copied.
     */
    public static SKUDimension copyOrUpdate(Realm realm, SkuDimensionRealmProxy.SkuDimensionColumnInfo columnInfo, SKUDimension value, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (value instanceof RealmObjectProxy) {
            RealmObjectProxy proxyRef = (RealmObjectProxy) value;
            if (proxyRef.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm baseRealm = proxyRef.realmGet$proxyState().getRealm$realm();
                if (baseRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }

                if (baseRealm.getPath().equals(realm.getPath())) {
                    return value;
                }
            }
        }

        BaseRealm.RealmObjectContext currentRealmContext = BaseRealm.objectContext.get();
        // The cache maps each source object to the managed copy already made during this
        // operation, so an object met twice yields the same copy.
        RealmObjectProxy cachedRealmObject = cache.get(value);
        if (cachedRealmObject != null) {
            return (SKUDimension) cachedRealmObject;
        } else {
            SKUDimension realmModel = copy(realm, columnInfo, value, update, cache, flags);
            return realmModel;
        }
    }

    /**
     * Writes both integer fields through an OsObjectBuilder sized by maxColumnIndexValue, wraps
     * the new row with createFromRow and records the result in the cache for later lookups.
     */
    public static SKUDimension copy(Realm realm, SkuDimensionRealmProxy.SkuDimensionColumnInfo columnInfo, SKUDimension newValue, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy realmObjectContext = cache.get(newValue);
        if (realmObjectContext != null) {
            return (SKUDimension) realmObjectContext;
        } else {
            Table table = realm.getTable(SKUDimension.class);
            OsObjectBuilder builder = new OsObjectBuilder(table, columnInfo.maxColumnIndexValue, flags);
            builder.addInteger(columnInfo.valueIndex, newValue.getValue2());
            builder.addInteger(columnInfo.typeIndex, newValue.getType2());
            SkuDimensionRealmProxy realmObjectCopy = createFromRow(realm, builder.createNewObject());
            cache.put(newValue, realmObjectCopy);
            return realmObjectCopy;
        }
    }

    /**
     * An object already managed by a realm with the same path returns its existing row index
     * without writing. Otherwise a new row is created each time, with the same steps as insert.
     */
    public static long insertOrUpdate(Realm realm, SKUDimension object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxyRef = (RealmObjectProxy) object;
            if (proxyRef.realmGet$proxyState().getRealm$realm() != null && proxyRef.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxyRef.realmGet$proxyState().getRow$realm().getIndex();
            }
        }

        Table table = realm.getTable(SKUDimension.class);
        long nativePtr = table.getNativePtr();
        SkuDimensionRealmProxy.SkuDimensionColumnInfo columnInfo = (SkuDimensionRealmProxy.SkuDimensionColumnInfo) realm.getSchema().getColumnInfo(SKUDimension.class);
        long rowIndex = OsObject.createRow(table);
        // The object is mapped to its new row index before the values are written.
        cache.put(object, rowIndex);
        Table.nativeSetLong(nativePtr, columnInfo.valueIndex, rowIndex, object.getValue2(), false);
        Table.nativeSetLong(nativePtr, columnInfo.typeIndex, rowIndex, object.getType2(), false);
        return rowIndex;
    }

    /**
     * Unlike copyOrUpdate, no thread check is made here; only the realm path decides whether the
     * existing row is reused.
     */
    public static long insert(Realm realm, SKUDimension object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxyRef = (RealmObjectProxy) object;
            if (proxyRef.realmGet$proxyState().getRealm$realm() != null && proxyRef.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxyRef.realmGet$proxyState().getRow$realm().getIndex();
            }
        }

        Table table = realm.getTable(SKUDimension.class);
        long nativePtr = table.getNativePtr();
        SkuDimensionRealmProxy.SkuDimensionColumnInfo columnInfo = (SkuDimensionRealmProxy.SkuDimensionColumnInfo) realm.getSchema().getColumnInfo(SKUDimension.class);
        long rowIndex = OsObject.createRow(table);
        cache.put(object, rowIndex);
        Table.nativeSetLong(nativePtr, columnInfo.valueIndex, rowIndex, object.getValue2(), false);
        Table.nativeSetLong(nativePtr, columnInfo.typeIndex, rowIndex, object.getType2(), false);
        return rowIndex;
    }

    /**
     * Returns null for a null object or when currentDepth exceeds maxDepth. The cache keeps, per
     * source object, its unmanaged copy and the shallowest depth at which it was reached. A visit
     * at the same or a deeper depth returns the cached copy as is. A shallower visit refills it
     * and lowers minDepth; for example, an object first reached at depth 2 and later at depth 1 is
     * refilled and gets minDepth 1.
     */
    public static SKUDimension createDetachedCopy(SKUDimension realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth <= maxDepth && realmObject != null) {
            RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
            SKUDimension unmanagedObject;
            if (cachedObject == null) {
                unmanagedObject = new SKUDimension();
                cache.put(realmObject, new RealmObjectProxy.CacheData<>(currentDepth, unmanagedObject));
            } else {
                if (currentDepth >= cachedObject.minDepth) {
                    return (SKUDimension) cachedObject.object;
                }

                unmanagedObject = (SKUDimension) cachedObject.object;
                cachedObject.minDepth = currentDepth;
            }

            unmanagedObject.setValue(realmObject.getValue2());
            unmanagedObject.setType(realmObject.getType2());
            return unmanagedObject;
        } else {
            return null;
        }
    }

    /**
     * Resolves the column indexes of value and type from the schema by property name, and records
     * the highest column index for OsObjectBuilder.
     */
    public static final class SkuDimensionColumnInfo extends ColumnInfo {
        public long valueIndex;
        public long typeIndex;
        public long maxColumnIndexValue;

        public SkuDimensionColumnInfo(OsSchemaInfo schemaInfo) {
            super(2);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("SKUDimension");
            this.valueIndex = this.addColumnDetails("value", "value", objectSchemaInfo);
            this.typeIndex = this.addColumnDetails("type", "type", objectSchemaInfo);
            this.maxColumnIndexValue = objectSchemaInfo.getMaxColumnIndex();
        }

        @Override
        public final void copy(ColumnInfo src, ColumnInfo dst) {
            SkuDimensionRealmProxy.SkuDimensionColumnInfo src1 = (SkuDimensionRealmProxy.SkuDimensionColumnInfo) src;
            SkuDimensionRealmProxy.SkuDimensionColumnInfo dst1 = (SkuDimensionRealmProxy.SkuDimensionColumnInfo) dst;
            dst1.valueIndex = src1.valueIndex;
            dst1.typeIndex = src1.typeIndex;
            dst1.maxColumnIndexValue = src1.maxColumnIndexValue;
        }
    }
}
