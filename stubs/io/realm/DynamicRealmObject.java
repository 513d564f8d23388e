// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

import java.util.HashMap;
import java.util.Map;

/** An object of a DynamicRealm: its field values by name. */
public class DynamicRealmObject extends RealmObject {
    final Map<String, Object> values = new HashMap<>();

    public void setString(String fieldName, String value) {
        values.put(fieldName, value);
    }
}
