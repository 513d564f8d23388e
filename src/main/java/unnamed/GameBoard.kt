package unnamed

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A game's level board kept in Realm ("GameLevel" in AppRealmMigration): the level curve whose
 * LevelTier rows carry its id in their "index" field.
 */
open class GameBoard : RealmObject() {
    @PrimaryKey
    var gameId: String = ""
    var levelCurveIndex: String = ""

    fun getBoardId(): String? = levelCurveIndex
}
