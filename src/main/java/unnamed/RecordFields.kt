package unnamed

/** The stored fields of a leaderboard record, GameRecord. */
interface RecordFields {
    var key: String
    var boardId: String
    var gameId: String
    var title: String
    var players: DimensionList<RankingEntry>
    var version: String
}
