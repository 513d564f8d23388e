package unnamed

/** The reply to NetworkUtils.fetchUserEffects: the event of parse-table slot 0x49. */
typealias UserEffectsMessage = ExtraMessage73
