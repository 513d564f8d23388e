/*
 * Callbacks reporting changes, updates and errors for GameDownload items.
 */
package unnamed

interface ItemListener {
    fun onItemChanged(position: Int, value: GameDownload)
    fun onItemUpdated(value: GameDownload)
    fun onError(message: String)
}
