package unnamed

/** The catalog reply to NetworkUtils.fetchCatalog: the event of parse-table slot 0xF. */
typealias SkuListMessage = CatalogPack
