// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Conditions on fields (read by name from the objects): each condition is ANDed to the ones before it,
 * or() starts an alternative, not() negates the next condition.
 */
public class RealmQuery<E> {
    final BaseRealm realm;
    final Object table;
    private final List<Predicate<Object>> alternatives = new ArrayList<>();
    private Predicate<Object> current;
    private boolean negateNext;

    RealmQuery(BaseRealm realm, Object table) {
        this.realm = realm;
        this.table = table;
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        if (negateNext) condition = condition.negate();
        negateNext = false;
        current = current == null ? condition : current.and(condition);
        return this;
    }

    private RealmQuery<E> equal(String field, Object value) {
        return add(o -> ObjectStore.same(ObjectStore.read(o, field), value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) { return equal(fieldName, value); }

    public RealmQuery<E> equalTo(String fieldName, Integer value) { return equal(fieldName, value); }

    public RealmQuery<E> equalTo(String fieldName, Long value) { return equal(fieldName, value); }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return equal(fieldName, value); }

    public RealmQuery<E> notEqualTo(String fieldName, String value) { return not().equal(fieldName, value); }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) { return not().equal(fieldName, value); }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) { return not().equal(fieldName, value); }

    public RealmQuery<E> in(String fieldName, String[] values) { return in(fieldName, (Object[]) values); }

    public RealmQuery<E> in(String fieldName, Integer[] values) { return in(fieldName, (Object[]) values); }

    /**
     * An empty values array makes the condition match no object here. Realm's in() throws
     * IllegalArgumentException for empty values.
     */
    private RealmQuery<E> in(String field, Object[] values) {
        return add(o -> {
            Object v = ObjectStore.read(o, field);
            for (Object value : values) if (ObjectStore.same(v, value)) return true;
            return false;
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return add(o -> {
            Object v = ObjectStore.read(o, fieldName);
            return v != null && ObjectStore.compare(v, value) > 0;
        });
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return add(o -> {
            Object v = ObjectStore.read(o, fieldName);
            return v != null && ObjectStore.compare(v, value) <= 0;
        });
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        if (current == null) throw new UnsupportedOperationException("Missing left-hand side of OR");
        alternatives.add(current);
        current = null;
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = !negateNext;
        return this;
    }

    public long count() {
        return list().size();
    }

    public RealmResults<E> findAll() {
        realm.checkIfValid();
        return new RealmResults<>(this, null);
    }

    public E findFirst() {
        List<E> rows = list();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The stored objects that meet the conditions, in insertion order. */
    @SuppressWarnings("unchecked")
    List<E> list() {
        realm.checkIfValid();
        List<E> result = new ArrayList<>();
        for (Object row : realm.store.rows(table)) if (matches(row)) result.add((E) row);
        return result;
    }

    private boolean matches(Object row) {
        if (current != null && current.test(row)) return true;
        for (Predicate<Object> alternative : alternatives) if (alternative.test(row)) return true;
        return current == null && alternatives.isEmpty();
    }
}
