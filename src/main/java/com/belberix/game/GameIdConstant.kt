/*
 * Maps each game constant to the string id for that game, which the id property holds.
 */
package com.belberix.game

/**
 * The ids do not always follow the constant names. For example, BANKROLL is "tycoon", DEEP_THOTS
 * is "mibon" and WEREWOLF is "mafia", so a constant's name and its id cannot be used
 * interchangeably. No reverse lookup from an id string is defined in this enum.
 */
enum class GameIdConstant (id: String) {
    ARCHERY             ("archery"),
    BACKGAMMON          ("backgammon"),
    BALOOT              ("baloot"),
    BANKROLL            ("tycoon"),
    BASKETBALL          ("basketball"),
    BIG_TWO             ("bigtwo"),
    BULLSHIT            ("bluff"),
    BOWLING             ("bowling"),
    CHECKERS            ("checkers"),
    CHESS               ("chess"),
    CONSPIRACY          ("conspiracy"),
    CUP_PONG            ("cuppong"),
    DEEP_THOTS          ("mibon"),
    DICE_PARTY          ("yatzy"),
    DOMINOES            ("dominoes"),
    DOTS_AND_BOXES      ("dotsboxes"),
    DRAW_TOGETHER       ("draw"),
    DUNGEON_TALES       ("rpg"),
    EUCHRE              ("euchre"),
    FOUR_IN_A_ROW       ("fourinarow"),
    GIN_RUMMY           ("ginrummy"),
    GO                  ("go"),
    GO_FISH             ("gofish"),
    HEARTS              ("hearts"),
    HOLDEM              ("holdem"),
    LITERATI            ("literati"),
    LUDO                ("ludo"),
    MINESWEEPERS        ("minesweeper"),
    MINI_GOLF           ("minigolf"),
    OCHO                ("crazy8"),
    OLD_ZOMBIE          ("oldmaid"),
    PLOX                ("blocks"),
    POOL                ("pool"),
    REVERSI             ("reversi"),
    ROCK_CARD           ("evilcards"),
    SEA_BATTLE          ("seabattle"),
    SMUGGLERS_DEN       ("sheriff"),
    SPADES              ("spades"),
    TABLE_SOCCER        ("tablesoccer"),
    THE_ISLAND          ("island"),
    WEREWOLF            ("mafia");

    /**
     * The constructor parameter is not declared val, so this line is what exposes it as a
     * read-only property.
     */
    val id = id
}
