/*
 * Turns the downloaded "catalog" blob into Sku items for this app's package and hands them to the
 * catalog store under the given version. parseItems filters and converts each JSON entry, and
 * onDataLoaded then passes the resulting list on for the database update.
 */
package unnamed

import com.belberix.App
import com.belberix.iap.Catalog
import com.belberix.network.BlobDataDownloader
import org.json.JSONException
import org.json.JSONObject
import plato.lib.common.UUID

class CatalogDownloader(private val version: UUID) : BlobDataDownloader<Sku>() {

    override fun parseItems(jsonObject: JSONObject): List<Sku> {
        val skus = mutableListOf<Sku>()
        val catalog = jsonObject.getJSONArray("catalog")

        for (i in 0 until catalog.length()) {
            val skuAsJson = catalog.getJSONObject(i)

            // Entries whose android_relations do not match this app's package name are dropped
            // without logging; a missing field is passed on as an empty string.
            if (Catalog.isRelatedToPackage(skuAsJson.optString("android_relations", ""), App.context.packageName)) {
                // A missing "available" field counts as available, so only an explicit 0 skips the
                // entry.
                if (skuAsJson.optInt("available", 1) == 0) {
                    LogDispatcher.logWarning("Client received unavailable item in catalog: ${skuAsJson.optLong("sku", -1)}",
                            "error")
                } else {
                    // A malformed entry is logged and skipped, so one bad SKU does not discard the
                    // rest of the catalog.
                    try {
                        skus.add(Sku(skuAsJson))
                    } catch (e: JSONException) {
                        LogDispatcher.logError(e, "Error during parsing SKU item with id: ${skuAsJson.optLong("sku", -1)}")
                    }
                }
            }
        }

        return skus
    }

    override fun onDataLoaded(parsedItems: List<Sku>) {
        if (parsedItems.isEmpty()) {
            LogDispatcher.logWarning("Client received an empty catalog for version $version", "info")
        }

        // An empty list is still passed to the database update for this version.
        Catalog.updateCatalogInDatabase(version, parsedItems)
    }

    override val blobName: String get() {
        return "catalog";
    }
}
