package unnamed

/** The stored fields of a user profile, as ProfileData declares them. */
interface ProfileAccessors {
    var id: String?
    var version: String?
    var platoId: String?
    var nickname: String?
    var avatarUrl: String?
    var locale: String?
    var leaderboards: DimensionList<InventorySku>?
    var timestamp: Long
}
