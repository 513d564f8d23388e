package unnamed

/** The Realm private group row, PrivateGroup2, under the names other callers give it. */
typealias PrivateGroupRealm = PrivateGroup2
typealias PrivateGroupEntity = PrivateGroup2
