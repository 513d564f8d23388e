package unnamed

import io.realm.RealmObject

open class SessionBase : RealmObject() {

    lateinit var psessionId: String

    companion object
}
