package unnamed

/** The stored fields of a level row, as LevelTier declares them. */
interface LevelTierFields {
    var level: Long?
    var maxXp: Long?
    var minXp: Long?
    var index: String
    var title: String
}
