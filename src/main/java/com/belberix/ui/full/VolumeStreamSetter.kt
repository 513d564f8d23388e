/*
 * When invoked, it points the activity's volume keys at the stream type given at construction.
 */
package com.belberix.ui.full

class VolumeStreamSetter(val streamType: Int) : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) {
        applyVolumeStream(activity)
    }

    private fun applyVolumeStream(activity: MainActivity) {
        activity.volumeControlStream = streamType
    }
}
