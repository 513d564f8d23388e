/*
 * Callback that receives the LevelObservable type of a level that changed.
 */
package unnamed

import com.belberix.levels.LevelObservable

interface LevelListener {
    fun onLevelChanged(type: LevelObservable.Type)
}
