/*
 * Holds only the Type enum listing the kinds of level change.
 */
package com.belberix.levels

object LevelObservable {

    enum class Type {
        INITIALIZATION,
        ITEM_UPDATE,
        MAX_LEVEL_REACHED
    }
}
