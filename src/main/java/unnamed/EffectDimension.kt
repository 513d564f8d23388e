package unnamed

/**
 * One dimension of an effect: PoopEvent, whose kind 0 (SimpleResponse) is a duration and kind 1
 * (SimpleNotice) a number of game plays, as SKUDimension.fromRecord reads them.
 */
typealias EffectDimension = PoopEvent
