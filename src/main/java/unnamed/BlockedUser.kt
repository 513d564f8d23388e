package unnamed

/** A blocked user kept in Realm ("BlockedUser" in AppRealmMigration) is PlatoUser. */
typealias BlockedUser = PlatoUser
