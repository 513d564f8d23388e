package unnamed

/** The per-game stats row kept in Realm ("GameStatItem" in AppRealmMigration) is GameStats. */
typealias GameStatItem = GameStats
