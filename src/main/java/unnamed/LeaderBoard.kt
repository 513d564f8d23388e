package unnamed

/** A leaderboard kept in Realm ("LeaderBoard" in AppRealmMigration) is GameRecord. */
typealias LeaderBoard = GameRecord
