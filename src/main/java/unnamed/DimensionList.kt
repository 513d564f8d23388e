package unnamed

/**
 * The list type of the stored models' list fields (InventorySku dimensions, GameRecord players,
 * ProfileData leaderboards): an ordinary list while the model is not managed by Realm.
 */
open class DimensionList<E> : ArrayList<E>()
