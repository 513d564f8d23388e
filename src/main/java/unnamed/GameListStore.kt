/*
 * Merges catalog chunks into one game list and hands the list over once every chunk of a version
 * has arrived. Chunks with the version already being built are appended to it, while a chunk with
 * any other version replaces the list and clears the recorded nodes. Each chunk's NodeLink is
 * recorded, and isComplete walks those links from the head to the tail. When the chain is whole,
 * buildGameList turns each entry into a GameType with trimmed UI JSON and locale data.
 */
package unnamed

import com.belberix.App
import org.json.JSONArray
import org.json.JSONObject
import plato.lib.common.UUID

internal object GameListStore {
    /**
     * The initial version is built from a fixed UUID, so the first chunk with a different version
     * replaces this empty pack.
     */
    private var combinedGameList =
        CatalogPack().apply {
            version = UUID.fromString("0-0").toPOOPUUID()
        }
    private val pendingNodes: MutableList<NodeLink> = ArrayList()

    fun handleEvent(
        chunk: CatalogPack,
        onNodeListCompleted: (UUID, List<GameType>) -> Unit
    ) {
        if (App.marshalUUID(chunk.version) == App.marshalUUID(combinedGameList.version)) {
            // Same version: the new chunk's entries are added after those already collected.
            val mutableNodes = combinedGameList.items.entries.toMutableList()
            mutableNodes.addAll(chunk.items.entries)
            val combinedEntries = mutableNodes.toTypedArray()
            combinedGameList.items.entries = combinedEntries
        } else {
            combinedGameList = chunk
            pendingNodes.clear()
        }
        // Runs in both branches, so the chunk that starts a new version is recorded too.
        pendingNodes.add(chunk.items)
        // The callback can fire again for a later chunk of the same version once the chain is
        // whole, each time with the full merged list.
        if (isComplete() && combinedGameList.items.entries.isNotEmpty()) {
            onNodeListCompleted.invoke(
                App.marshalUUID(combinedGameList.version),
                buildGameList(),
            )
        }
    }

    /**
     * Starts at the link whose parentId is null and follows each childId to the link whose node
     * matches it; a missing head or link returns false. E.g. links A(parent null, child B) and
     * B(child null) are complete only after both chunks arrive.
     */
    private fun isComplete(): Boolean {
        // Is edge case needed if head node is deleted?
        var uj = pendingNodes.firstOrNull { it.parentId == null } ?: return false
        while (uj.childId != null) {
            uj = pendingNodes.firstOrNull { App.marshalUUID(uj.childId as VersionId) == App.marshalUUID(it.node) }
                ?: return false
        }
        return true
    }

    fun buildGameList(): List<GameType> {
        // The ui data bytes are decoded as UTF-8 JSON and only the listed keys are copied;
        // optString turns a missing key into "", and a missing leaderboards array stays absent.
        return combinedGameList.items.entries.map { nh ->
            val revision = nh.revision
            val typeId = nh.game.id
            // The game timestamp is narrowed to Int for version, and the entry's version becomes
            // minPlayers.
            val version = nh.game.timestamp.toInt()
            val minPlayers = nh.version.toInt()
            val bun = nh.uiData
            val data = bun.toString(Charsets.UTF_8)
            val ogUiData = JSONObject(data)
            val uiData = JSONObject()
            uiData.put("chooser_image", ogUiData.optString("chooser_image"))
            uiData.put("conversation_image", ogUiData.optString("conversation_image"))
            uiData.put("color_theme", ogUiData.optString("color_theme"))
            uiData.put("howtoplay_url", ogUiData.optString("howtoplay_url"))
            uiData.put("group", ogUiData.optString("group"))
            uiData.put("non_fullscreen", ogUiData.optString("non_fullscreen"))
            uiData.put("showELO", ogUiData.optString("showELO"))
            uiData.put("sort", ogUiData.optString("sort"))
            uiData.put("leaderboards", ogUiData.optJSONArray("leaderboards"))
            val localeData = JSONObject()
            localeData.put("title", nh.titleTLTL)
            // Each extraData entry must be a UTF-8 JSON object, or the JSONObject constructor
            // throws.
            val settings = nh.extraData.map { JSONObject(it.toString(Charsets.UTF_8)) }
            localeData.put("settings", JSONArray(settings))
            val typeModel = GameUiData(uiData, "$typeId/$revision")
            val languageModel = LocaleData(localeData)
            val model = GameType(revision, typeId, version, minPlayers, typeModel, languageModel)
            model
        }.toList()
    }
}

/**
 * Copies the UUID's upper and lower halves into a VersionId's major and minor.
 */
private fun UUID.toPOOPUUID() = VersionId().also { it.major = upper; it.minor = lower }
