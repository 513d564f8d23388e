/*
 * Maps an InventorySku to a Realm table named UserEffect with two integer columns, skuId and
 * endTime, and a list of links to SKUDimension objects. A proxy is bound by injectObjectContext to
 * the realm, row and column info that newProxyInstance places in BaseRealm.objectContext, after
 * which its getters and setters work on the row directly. The static copy, copyOrUpdate,
 * createDetachedCopy, insert and insertOrUpdate methods move objects between plain Java instances
 * and rows, using identity caches so that an object reached twice through dimension links is
 * copied or stored once.
 */
package unnamed;

import com.belberix.iap.SKUDimension;

import io.realm.ImportFlag;
import io.realm.RealmFieldType;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UserEffectRealmProxy extends InventorySku implements PrivateGroupRealmProxyInterface, SkuLike {
    /**
     * Built once at class load and handed out unchanged by getExpectedObjectSchemaInfo.
     */
    public static final OsObjectSchemaInfo EXPECTED_OBJECT_SCHEMA_INFO = CreateExpectedObjectSchemaInfo();
    /**
     * Column indexes read by every accessor; filled from the object context, so accessors work
     * only after injectObjectContext.
     */
    public ColumnInfo columnInfo;
    /**
     * Managed wrapper of the dimension column, built on first use so getDimensions returns the
     * same list object each time.
     */
    public DimensionList<SKUDimension> dimensionList;
    public ProxyState<InventorySku> proxyState;

    /**
     * Looks up each column position in a live schema by name; the names here must match those
     * declared in CreateExpectedObjectSchemaInfo.
     */
    public static final class ColumnInfo extends RealmColumnInfo {
        public long skuIdIndex;
        public long endTimeIndex;
        public long dimensionIndex;
        public long maxColumnIndex;

        public ColumnInfo(OsSchemaInfo info) {
            super(3);
            OsObjectSchemaInfo objectSchemaInfo = info.getObjectSchemaInfo("UserEffect");
            skuIdIndex = addColumnDetails("skuId", "skuId", objectSchemaInfo);
            endTimeIndex = addColumnDetails("endTime", "endTime", objectSchemaInfo);
            dimensionIndex = addColumnDetails("dimension", "dimension", objectSchemaInfo);
            maxColumnIndex = objectSchemaInfo.a();
        }

        @Override
        public final void copyColumnInfo(RealmColumnInfo src, RealmColumnInfo dst) {
            ColumnInfo srcInfo = (ColumnInfo) src;
            ColumnInfo dstInfo = (ColumnInfo) dst;
            dstInfo.skuIdIndex = srcInfo.skuIdIndex;
            dstInfo.endTimeIndex = srcInfo.endTimeIndex;
            dstInfo.dimensionIndex = srcInfo.dimensionIndex;
            dstInfo.maxColumnIndex = srcInfo.maxColumnIndex;
        }
    }

    public UserEffectRealmProxy() {
        proxyState.setConstructionFinished();
    }

    public static OsObjectSchemaInfo CreateExpectedObjectSchemaInfo() {
        // Declares skuId and endTime as INTEGER columns and dimension as a LIST link to
        // SKUDimension; ColumnInfo finds the columns by these names.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("UserEffect", 3, 0);
        builder.addPersistedProperty("skuId", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("endTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedLinkProperty("dimension", RealmFieldType.LIST, "SKUDimension");
        return builder.a();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return EXPECTED_OBJECT_SCHEMA_INFO;
    }

    public static ColumnInfo createColumnInfo(OsSchemaInfo info) {
        return new ColumnInfo(info);
    }

    @Override
    public void injectObjectContext() {
        // Runs once per proxy: a proxyState that is already set means the context was injected,
        // and a second call would otherwise rebind the row.
        if (proxyState != null) {
            return;
        }
        // The context was filled by newProxyInstance and supplies the column info, realm, row,
        // default-value flag and excluded fields copied below.
        BaseRealm.BaseRealmContext context = BaseRealm.objectContext.get();
        columnInfo = (ColumnInfo) context.getColumnInfo();
        proxyState = new ProxyState<>(this);
        proxyState.setRealm(context.getRealm());
        proxyState.setRow(context.getRow());
        proxyState.setAcceptDefaultValue(context.getAcceptDefaultValue());
        proxyState.setExcludeFields(context.getExcludeFields());
    }

    @Override
    public long getSkuId() {
        // Each getter checks the realm's validity before reading the row.
        proxyState.getRealm().checkIfValid();
        return proxyState.getRow().getLong(columnInfo.skuIdIndex);
    }

    @Override
    public void setSkuId(long value) {
        // Outside construction the value goes to the row after a validity check. During
        // construction it is written through the table with the row index only when the context
        // accepts default values; otherwise it is dropped.
        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm().checkIfValid();
            proxyState.getRow().setLong(columnInfo.skuIdIndex, value);
        } else if (proxyState.getAcceptDefaultValue()) {
            Row row = proxyState.getRow();
            row.getTable().b(columnInfo.skuIdIndex, row.getIndex(), value, true);
        }
    }

    @Override
    public long getEndTime() {
        proxyState.getRealm().checkIfValid();
        return proxyState.getRow().getLong(columnInfo.endTimeIndex);
    }

    @Override
    public void setEndTime(long value) {
        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm().checkIfValid();
            proxyState.getRow().setLong(columnInfo.endTimeIndex, value);
        } else if (proxyState.getAcceptDefaultValue()) {
            Row row = proxyState.getRow();
            row.getTable().b(columnInfo.endTimeIndex, row.getIndex(), value, true);
        }
    }

    @Override
    public DimensionList<SKUDimension> getDimensions() {
        proxyState.getRealm().checkIfValid();
        // The validity check above still runs on every call, even when the cached list is
        // returned.
        if (dimensionList != null) {
            return dimensionList;
        }
        dimensionList = new DimensionList<>(SKUDimension.class, proxyState.getRow().getModelList(columnInfo.dimensionIndex), proxyState.getRealm());
        return dimensionList;
    }

    @Override
    public void setDimensions(DimensionList<SKUDimension> list) {
        // During construction the list is applied only when default values are accepted and
        // dimension is not an excluded field. An unmanaged list is first rebuilt: null and already
        // managed elements are kept, the rest are replaced by copies made with copyToRealm.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue()) {
                return;
            }
            if (!proxyState.getExcludeFields().contains("dimension")) {
                if (list != null && !list.isManaged()) {
                    Realm realm = (Realm) proxyState.getRealm();
                    DimensionList realmList = new DimensionList();
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        SKUDimension dimension = (SKUDimension) it.next();
                        if (dimension == null || BaseMessage.isManaged(dimension)) {
                            realmList.add(dimension);
                        } else {
                            realmList.add(realm.copyToRealm(dimension, new ImportFlag[0]));
                        }
                    }
                    list = realmList;
                }
            } else {
                return;
            }
        }
        proxyState.getRealm().checkIfValid();
        OsList osList = proxyState.getRow().getModelList(columnInfo.dimensionIndex);
        // The list's size is compared with osList.d(): a null list or a different size takes the
        // first branch, which calls osList.c() and then osList.b() per element; an equal size
        // takes the per-position branch. In both, checkValidObject runs on each element before its
        // row index is read.
        if (list == null || list.size() != osList.d()) {
            osList.c();
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    SKUDimension dimension = (SKUDimension) list.get(i);
                    proxyState.checkValidObject(dimension);
                    osList.b(((PrivateGroupRealmProxyInterface) dimension).getProxyState().getRow().getIndex());
                }
                return;
            }
            return;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            SKUDimension dimension = (SKUDimension) list.get(i);
            proxyState.checkValidObject(dimension);
            osList.d(i, ((PrivateGroupRealmProxyInterface) dimension).getProxyState().getRow().getIndex());
        }
    }

    @Override
    public ProxyState<?> getProxyState() {
        return proxyState;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Exact class equality is required, so subclasses never compare equal. Two proxies are
        // equal when realm path, tableName and row index all match, with a null path or tableName
        // equal only to null.
        if (other == null || UserEffectRealmProxy.class != other.getClass()) {
            return false;
        }
        UserEffectRealmProxy that = (UserEffectRealmProxy) other;
        String path = proxyState.getRealm().getPath();
        String otherPath = that.proxyState.getRealm().getPath();
        if (path == null ? otherPath != null : !path.equals(otherPath)) {
            return false;
        }
        String tableName = proxyState.getRow().getTable().d();
        String otherTableName = that.proxyState.getRow().getTable().d();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) {
            return false;
        }
        if (proxyState.getRow().getIndex() == that.proxyState.getRow().getIndex()) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        String path = proxyState.getRealm().getPath();
        String tableName = proxyState.getRow().getTable().d();
        long rowIndex = proxyState.getRow().getIndex();
        int i = 0;
        // Combines the same three parts equals compares, so equal proxies hash alike. Example:
        // null path, null tableName and row index 5 give (527 * 31 + 0) * 31 + 5 = 506452.
        int hashCode = (527 + (path != null ? path.hashCode() : 0)) * 31;
        if (tableName != null) {
            i = tableName.hashCode();
        }
        return ((hashCode + i) * 31) + ((int) (rowIndex ^ (rowIndex >>> 32)));
    }

    public static InventorySku copy(Realm realm, ColumnInfo columnInfo, InventorySku newObject, boolean update, Map<RealmModel, PrivateGroupRealmProxyInterface> cache, Set<ImportFlag> flags) {
        // The copy is put in the cache before the dimension list is walked, so any later lookup of
        // this source object in the same cache, including while copying dimensions, returns this
        // copy instead of making another.
        PrivateGroupRealmProxyInterface cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (InventorySku) cachedRealmObject;
        }
        Table table = realm.getTable(InventorySku.class);
        // Only the two integers are set before the row is created; dimension links are added
        // afterwards through the new proxy's managed list.
        OsObjectBuilder builder = new OsObjectBuilder(table, columnInfo.maxColumnIndex, flags);
        builder.addInteger(columnInfo.skuIdIndex, Long.valueOf(newObject.getSkuId()));
        builder.addInteger(columnInfo.endTimeIndex, Long.valueOf(newObject.getEndTime()));
        UserEffectRealmProxy realmObjectCopy = newProxyInstance(realm, builder.c());
        cache.put(newObject, realmObjectCopy);
        DimensionList<SKUDimension> dimensionList = newObject.getDimensions();
        if (dimensionList != null) {
            DimensionList<SKUDimension> dimensionRealmList = realmObjectCopy.getDimensions();
            // Cleared before filling so only the source's dimensions end up linked; each one comes
            // from the cache when already copied, otherwise from
            // SkuDimensionRealmProxy.copyOrUpdate with the same update flag, cache and import
            // flags.
            dimensionRealmList.clear();
            for (int i = 0; i < dimensionList.size(); i++) {
                SKUDimension dimensionItem = (SKUDimension) dimensionList.get(i);
                SKUDimension cachedSkuDimension = (SKUDimension) cache.get(dimensionItem);
                if (cachedSkuDimension != null) {
                    dimensionRealmList.add(cachedSkuDimension);
                } else {
                    dimensionRealmList.add(SkuDimensionRealmProxy.copyOrUpdate(realm, (SkuDimensionRealmProxy.ColumnInfo) realm.getSchema().getColumnInfo(SKUDimension.class), dimensionItem, update, cache, flags));
                }
            }
        }
        return realmObjectCopy;
    }

    public static InventorySku copyOrUpdate(Realm realm, ColumnInfo columnInfo, InventorySku object, boolean update, Map<RealmModel, PrivateGroupRealmProxyInterface> cache, Set<ImportFlag> flags) {
        // An object managed by a realm on another thread is rejected with
        // IllegalArgumentException, and one managed by a realm with the same path is returned as
        // is; any other object goes to the cache lookup and then to copy. update is only forwarded
        // to the dimension copies.
        if (object instanceof PrivateGroupRealmProxyInterface) {
            PrivateGroupRealmProxyInterface realmObject = (PrivateGroupRealmProxyInterface) object;
            if (realmObject.getProxyState().getRealm() != null) {
                BaseRealm otherRealm = realmObject.getProxyState().getRealm();
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                } else if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        BaseRealm.BaseRealmContext context = BaseRealm.objectContext.get();
        PrivateGroupRealmProxyInterface cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (InventorySku) cachedRealmObject;
        }
        return copy(realm, columnInfo, object, update, cache, flags);
    }

    public static InventorySku createDetachedCopy(InventorySku realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        InventorySku unmanagedObject;
        // Past maxDepth, or for a null object, the result is null. The cache records each copy
        // with the smallest depth it was reached at: a visit at equal or greater depth reuses it,
        // a shallower visit refills it and lowers minDepth. Example: maxDepth 1, first reached at
        // depth 1, so dimensions are set to null; reached again at depth 0, the same copy is
        // refilled and its dimensions are copied at depth 1.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        PrivateGroupRealmProxyInterface.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        if (cachedObject == null) {
            unmanagedObject = new InventorySku();
            cache.put(realmObject, new PrivateGroupRealmProxyInterface.CacheData<>(currentDepth, unmanagedObject));
        } else if (currentDepth >= cachedObject.minDepth) {
            return (InventorySku) cachedObject.object;
        } else {
            unmanagedObject = (InventorySku) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        unmanagedObject.setSkuId(realmObject.getSkuId());
        unmanagedObject.setEndTime(realmObject.getEndTime());
        if (currentDepth == maxDepth) {
            unmanagedObject.setDimensions((DimensionList<SKUDimension>) null);
        } else {
            DimensionList<SKUDimension> dimensionList = realmObject.getDimensions();
            DimensionList<SKUDimension> dimensionRealmList = new DimensionList<>();
            // The empty list is attached before filling, so it is already on the copy while nested
            // detached copies run.
            unmanagedObject.setDimensions(dimensionRealmList);
            int nextDepth = currentDepth + 1;
            int size = dimensionList.size();
            for (int i = 0; i < size; i++) {
                dimensionRealmList.add(SkuDimensionRealmProxy.createDetachedCopy((SKUDimension) dimensionList.get(i), nextDepth, maxDepth, cache));
            }
        }
        return unmanagedObject;
    }

    public static UserEffectRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // The context is filled right before the constructor runs and cleared right after, so its
        // realm, row and column info apply only to the object created here; default values are
        // refused and no fields are excluded.
        BaseRealm.BaseRealmContext context = BaseRealm.objectContext.get();
        context.set(realm, row, realm.getSchema().getColumnInfo(InventorySku.class), false, Collections.emptyList());
        UserEffectRealmProxy obj = new UserEffectRealmProxy();
        context.clear();
        return obj;
    }

    public static long insert(Realm realm, InventorySku object, Map<RealmModel, Long> cache) {
        // An object already managed by a realm with the same path is not written again; its
        // existing row index is returned.
        if (object instanceof PrivateGroupRealmProxyInterface) {
            PrivateGroupRealmProxyInterface realmObjectProxy = (PrivateGroupRealmProxyInterface) object;
            if (realmObjectProxy.getProxyState().getRealm() != null && realmObjectProxy.getProxyState().getRealm().getPath().equals(realm.getPath())) {
                return realmObjectProxy.getProxyState().getRow().getIndex();
            }
        }
        Table table = realm.getTable(InventorySku.class);
        long tableNativePtr = table.getNativePtr();
        ColumnInfo columnInfo = (ColumnInfo) realm.getSchema().getColumnInfo(InventorySku.class);
        long rowIndex = OsObject.createRow(table);
        // Cached before the dimension inserts, so any later lookup of this object in the same
        // cache, including during those inserts, gets this row.
        cache.put(object, rowIndex);
        Table.nativeSetLong(tableNativePtr, columnInfo.skuIdIndex, rowIndex, object.getSkuId(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.endTimeIndex, rowIndex, object.getEndTime(), false);
        DimensionList<SKUDimension> dimensionList = object.getDimensions();
        if (dimensionList != null) {
            OsList dimensionOsList = new OsList(table.g(rowIndex), columnInfo.dimensionIndex);
            // Each dimension is taken from the cache when present and inserted through
            // SkuDimensionRealmProxy.insert only when missing, so a dimension shared within one
            // batch is stored once; a null list leaves the link column as created.
            for (SKUDimension dimensionItem : dimensionList) {
                Long cacheItemIndex = cache.get(dimensionItem);
                if (cacheItemIndex == null) {
                    cacheItemIndex = SkuDimensionRealmProxy.insert(realm, dimensionItem, cache);
                }
                dimensionOsList.b(cacheItemIndex.longValue());
            }
        }
        return rowIndex;
    }

    public static long insertOrUpdate(Realm realm, InventorySku object, Map<RealmModel, Long> cache) {
        if (object instanceof PrivateGroupRealmProxyInterface) {
            PrivateGroupRealmProxyInterface realmObjectProxy = (PrivateGroupRealmProxyInterface) object;
            if (realmObjectProxy.getProxyState().getRealm() != null && realmObjectProxy.getProxyState().getRealm().getPath().equals(realm.getPath())) {
                return realmObjectProxy.getProxyState().getRow().getIndex();
            }
        }
        Table table = realm.getTable(InventorySku.class);
        long tableNativePtr = table.getNativePtr();
        ColumnInfo columnInfo = (ColumnInfo) realm.getSchema().getColumnInfo(InventorySku.class);
        long rowIndex = OsObject.createRow(table);
        cache.put(object, rowIndex);
        Table.nativeSetLong(tableNativePtr, columnInfo.skuIdIndex, rowIndex, object.getSkuId(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.endTimeIndex, rowIndex, object.getEndTime(), false);
        OsList dimensionOsList = new OsList(table.g(rowIndex), columnInfo.dimensionIndex);
        DimensionList<SKUDimension> dimensionList = object.getDimensions();
        // Same flow as insert, but dimensions go through SkuDimensionRealmProxy.insertOrUpdate and
        // the links follow the two branches used in setDimensions: a null list or a size other
        // than dimensionOsList.d() takes the first, an equal size the per-position one.
        if (dimensionList == null || dimensionList.size() != dimensionOsList.d()) {
            dimensionOsList.c();
            if (dimensionList != null) {
                for (SKUDimension dimensionItem : dimensionList) {
                    Long cacheItemIndex = cache.get(dimensionItem);
                    if (cacheItemIndex == null) {
                        cacheItemIndex = SkuDimensionRealmProxy.insertOrUpdate(realm, dimensionItem, cache);
                    }
                    dimensionOsList.b(cacheItemIndex.longValue());
                }
            }
        } else {
            int size = dimensionList.size();
            for (int i = 0; i < size; i++) {
                SKUDimension dimensionItem2 = (SKUDimension) dimensionList.get(i);
                Long cacheItemIndex2 = cache.get(dimensionItem2);
                if (cacheItemIndex2 == null) {
                    cacheItemIndex2 = SkuDimensionRealmProxy.insertOrUpdate(realm, dimensionItem2, cache);
                }
                dimensionOsList.d(i, cacheItemIndex2.longValue());
            }
        }
        return rowIndex;
    }
}
