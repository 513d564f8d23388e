/*
 * Callback pair that receives the start and end times of a range.
 */
package unnamed

public interface TimeRangeListener {

    fun onStartTime(time: Long)

    fun onEndTime(time: Long)

}
