/*
 * Open Realm model keyed by the string primary key psessionId.
 */
package unnamed

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SessionBase : RealmObject() {

    @PrimaryKey
    lateinit var psessionId: String

    companion object
}
