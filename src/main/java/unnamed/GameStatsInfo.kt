package unnamed

/** The stored fields of a player's statistics in one game, GameStats. */
interface GameStatsInfo {
    var gameIdValue: String?
    var experience: Long
    var played: Long
    var won: Long
    var draws: Long
    var poolInfo: String
    var customInfo: String
}
